/*
 * Checked exception from EntityDescriptor's constructor when an accessor is non-public or static,
 * duplicated, or disagrees with its partner's type.
 */
package com.quararex.rpc.soap.mapping;

public class EntityDescriptorException extends Exception {

	private static final long serialVersionUID = 2465934458429812233L;

	public EntityDescriptorException() {
		super();
	}

	public EntityDescriptorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public EntityDescriptorException(String detailMessage) {
		super(detailMessage);
	}

	public EntityDescriptorException(Throwable throwable) {
		super(throwable);
	}
}

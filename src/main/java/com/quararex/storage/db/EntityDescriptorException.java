/*
 * Checked exception for failures while an entity descriptor is built; register catches it and
 * reports false. Its four constructors pass straight to Exception.
 */
package com.quararex.storage.db;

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

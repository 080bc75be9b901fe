/*
 * Converts registered entities to and from DOM elements through the EntityDescriptor built at
 * register time. Classes are keyed by simple name, which is also the XML element name, so a class
 * must be registered before it is serialized or read. serialize writes plain fields as text and
 * list fields as nested entity elements; unserialize reverses this through setters and adders.
 * parse turns an XML string into a DOM and unserializes its root.
 */
package com.quararex.rpc.soap.mapping;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EntitySerializer {
	/**
	 * Keyed by simple name, so two classes with that name from different packages cannot both be
	 * registered.
	 */
	Map<String, EntityDescriptor> mEntityDescriptors;

	public EntitySerializer() {
		mEntityDescriptors = new HashMap<String, EntityDescriptor>();
	}

	/**
	 * @param cls
	 * @return true ok. false failed.
	 */
	public boolean register(Class cls) {
		try {
			String name = cls.getSimpleName();
			// Registering the same class again returns true without rebuilding; a different class
			// under a taken name, or a descriptor build error, returns false and leaves the map
			// unchanged.
			if (mEntityDescriptors.containsKey(cls.getSimpleName())) {
				return cls == mEntityDescriptors.get(name).getEntityClass();
			}

			EntityDescriptor ed = new EntityDescriptor(cls);
			mEntityDescriptors.put(cls.getSimpleName(), ed);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param cls
	 * @return true ok. false failed.
	 */
	public boolean unregister(Class cls) {
		try {
			String name = cls.getSimpleName();
			if (!mEntityDescriptors.containsKey(name)) {
				return false;
			}
			if (cls != mEntityDescriptors.get(name).getEntityClass()) {
				return false;
			}

			mEntityDescriptors.remove(name);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param cls the class to look up by its simple name.
	 * @return true if cls is registered
	 */
	public boolean isRegistered(Class cls) {
		String name = cls.getSimpleName();
		if (!mEntityDescriptors.containsKey(name)) {
			return false;
		}
		return cls == mEntityDescriptors.get(name).getEntityClass();
	}

	/**
	 * Matches by name only, unlike the Class overload, because the XML element carries no package.
	 */
	public boolean isRegistered(String clsName) {
		return mEntityDescriptors.containsKey(clsName);
	}

	public Node serialize(Document doc, Object obj) {
		// The inverse of unserialize: an unregistered class gives null.
		if (obj == null || !isRegistered(obj.getClass())) {
			return null;
		}
		EntityDescriptor ed = mEntityDescriptors.get(obj.getClass().getSimpleName());
		Element element = doc.createElement(obj.getClass().getSimpleName());
		// Fields come out in sorted index order; fields with no getter, such as adder-only ones,
		// are skipped.
		for (Map.Entry<String, FieldDescriptor> entry : ed.mFieldDescriptors.entrySet()) {
			String fieldName = entry.getKey();
			FieldDescriptor fd = entry.getValue();
			if (fd.getter == null) {
				continue;
			}
			Object value = null;
			// Read errors are only printed, leaving value null so the field is dropped.
			try {
				value = ed.getField(obj, fieldName);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			// A null value gives no child.
			if (value == null) {
				continue;
			}
			Element child = doc.createElement(fieldName);
			if (!fd.list) {
				child.appendChild(doc.createTextNode((String) MappingPolicy.toString(value)));
			} else {
				// A list field must hold a List or an Object array; a primitive array fails this
				// cast with ClassCastException.
				Object[] items = value instanceof List ? ((List) value).toArray() : (Object[]) value;
				for (Object item : items) {
					// Items that serialize to null are left out, as unserialize skips them.
					Node itemNode = serialize(doc, item);
					if (itemNode != null) {
						child.appendChild(itemNode);
					}
				}
			}
			element.appendChild(child);
		}
		return element;
	}

	public Object unserialize(Node node) {
		if (node.getNodeType() != Node.ELEMENT_NODE) {
			return null;
		}
		String name = node.getNodeName();
		if (!isRegistered(name)) {
			return null;
		}
		EntityDescriptor ed = mEntityDescriptors.get(name);
		Object entity = null;
		try {
			entity = ed.newEntity();
		} catch (IllegalAccessException e2) {
			e2.printStackTrace();
			return null;
		} catch (InstantiationException e2) {
			e2.printStackTrace();
			return null;
		}
		NodeList childs = node.getChildNodes();
		// Only element children count; names that are not fields are ignored, so unknown XML data
		// does not stop the fill.
		for (int i = 0; i < childs.getLength(); i++) {
			Node item = childs.item(i);
			if (item.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}

			String itemName = item.getNodeName();
			FieldDescriptor fd = ed.getFieldDescriptor(itemName);
			if (fd == null) {
				continue;
			}
			if (!fd.list) {
				Node firstChild = item.getFirstChild();
				// An empty element such as <Age/> sends an empty string, while <Age>42</Age> sends
				// the text 42 for setField to convert.
				String nodeValue = firstChild == null ? "" : firstChild.getNodeValue();
				try {
					// A missing setter or failed conversion is only printed, and filling continues
					// with the next child.
					ed.setField(entity, itemName, nodeValue);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				continue;
			}

			// Each child is unserialized recursively; whitespace text and unregistered names give
			// null and are skipped.
			NodeList grandChilds = item.getChildNodes();
			for (int j = 0; j < grandChilds.getLength(); j++) {
				Object addObj = unserialize(grandChilds.item(j));
				if (addObj == null) {
					continue;
				}

				try {
					ed.addField(entity, itemName, addObj);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
			}
		}
		return entity;
	}

	public Object parse(String doc) {
		DocumentBuilderFactory builderFac = null;
		DocumentBuilder builder = null;
		try {
			builderFac = DocumentBuilderFactory.newInstance();
			// reject DOCTYPE declarations to keep external entities out
			builderFac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = builderFac.newDocumentBuilder();
			// A new factory and builder are made on each call; a factory lacking the feature,
			// malformed XML or an unregistered root all return null.
			return unserialize(builder.parse(new InputSource(new StringReader(doc))).getDocumentElement());
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}

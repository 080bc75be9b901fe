package com.quararex.rpc.soap.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.quararex.rpc.soap.annotation.Field;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Reading registered entities back from XML. */
public class EntitySerializerTest {

	/** An entity as a SOAP answer carries it. */
	public static class Blog {
		String mTitle;
		Long mId;
		Boolean mOpen;

		@Field(index = 1)
		public String getTitle() { return mTitle; }
		public void setTitle(String v) { mTitle = v; }
		@Field(index = 2)
		public Long getId() { return mId; }
		public void setId(Long v) { mId = v; }
		@Field(index = 3)
		public Boolean getOpen() { return mOpen; }
		public void setOpen(Boolean v) { mOpen = v; }
	}

	@Test
	public void readsRegisteredEntityFromXml() {
		EntitySerializer ser = new EntitySerializer();
		assertEquals(true, ser.register(Blog.class));

		Blog b = (Blog) ser.parse("<Blog><Id>4294967297</Id><Title>My days</Title><Open>true</Open>"
				+ "<Unknown>x</Unknown></Blog>");

		assertEquals("My days", b.getTitle());
		assertEquals(Long.valueOf(4294967297L), b.getId());
		assertEquals(Boolean.TRUE, b.getOpen());

		// an empty element gives an empty value, and the fields after it are still read
		b = (Blog) ser.parse("<Blog><Title/><Id>7</Id></Blog>");
		assertEquals("", b.getTitle());
		assertEquals(Long.valueOf(7), b.getId());
	}

	/** Filled by addX only: the value is converted to the adder's own type. */
	public static class Tags {
		List<Integer> mIds = new ArrayList<Integer>();

		public void addIds(Integer v) { mIds.add(v); }
	}

	@Test
	public void addOnlyFieldTakesTheAddersType() throws Exception {
		EntityDescriptor ed = new EntityDescriptor(Tags.class);
		Tags t = new Tags();
		ed.addField(t, "Ids", "12");
		assertEquals(Integer.valueOf(12), t.mIds.get(0));
	}

	/** An entity with a list of nested entities, filled by addX. */
	public static class Shelf {
		List<Blog> mBlogs = new ArrayList<Blog>();
		String mName;

		@Field(index = 0)
		public String getName() { return mName; }
		public void setName(String v) { mName = v; }
		@Field(index = 1, list = true)
		public List<Blog> getBlogs() { return mBlogs; }
		public void addBlogs(Blog v) { mBlogs.add(v); }
	}

	@Test
	public void readsAListOfNestedEntities() {
		EntitySerializer ser = new EntitySerializer();
		ser.register(Blog.class);
		ser.register(Shelf.class);

		Shelf s = (Shelf) ser.parse("<Shelf><Blogs><Blog><Title>a</Title></Blog> <Blog><Id>2</Id></Blog></Blogs></Shelf>");

		assertEquals(2, s.getBlogs().size());
		assertEquals("a", s.getBlogs().get(0).getTitle());
		assertEquals(Long.valueOf(2), s.getBlogs().get(1).getId());
	}

	@Test
	public void writesAnEntityWithItsNestedListAndReadsItBack() throws Exception {
		EntitySerializer ser = new EntitySerializer();
		ser.register(Blog.class);
		ser.register(Shelf.class);
		Shelf s = new Shelf();
		s.setName("mine");
		Blog a = new Blog();
		a.setTitle("a");
		a.setOpen(Boolean.TRUE);
		Blog b = new Blog();
		b.setId(2L);
		s.addBlogs(a);
		s.addBlogs(b);
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

		Element e = (Element) ser.serialize(doc, s);

		assertEquals("Shelf", e.getNodeName());
		assertEquals("Name", e.getFirstChild().getNodeName());
		Node blogs = e.getLastChild();
		assertEquals("Blogs", blogs.getNodeName());
		assertEquals(2, blogs.getChildNodes().getLength());
		Node first = blogs.getFirstChild();
		assertEquals("Title", first.getFirstChild().getNodeName());
		assertEquals("Open", first.getLastChild().getNodeName());
		assertEquals(2, first.getChildNodes().getLength());
		Shelf back = (Shelf) ser.unserialize(e);
		assertEquals("mine", back.getName());
		assertEquals("a", back.getBlogs().get(0).getTitle());
		assertEquals(Boolean.TRUE, back.getBlogs().get(0).getOpen());
		assertEquals(Long.valueOf(2), back.getBlogs().get(1).getId());
		assertNull(back.getBlogs().get(1).getTitle());
		assertNull(ser.serialize(doc, new Tags()));
	}
}

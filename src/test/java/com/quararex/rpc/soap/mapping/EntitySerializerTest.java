package com.quararex.rpc.soap.mapping;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.quararex.rpc.soap.annotation.Field;

import java.util.ArrayList;
import java.util.List;

/** Reading registered entities back from XML. */
public class EntitySerializerTest {

	/** An entity as a SOAP answer carries it. */
	public static class Blog {
		String mTitle;
		Long mId;
		Boolean mOpen;

		public String getTitle() { return mTitle; }
		public void setTitle(String v) { mTitle = v; }
		public Long getId() { return mId; }
		public void setId(Long v) { mId = v; }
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

		@Field(list = true)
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
}

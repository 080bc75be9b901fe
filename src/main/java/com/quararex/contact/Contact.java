package com.quararex.contact;

import com.quararex.contact.entity.Email;
import com.quararex.contact.entity.Event;
import com.quararex.contact.entity.GroupMembership;
import com.quararex.contact.entity.Im;
import com.quararex.contact.entity.Name;
import com.quararex.contact.entity.Nickname;
import com.quararex.contact.entity.Note;
import com.quararex.contact.entity.Orgnization;
import com.quararex.contact.entity.Phone;
import com.quararex.contact.entity.Photo;
import com.quararex.contact.entity.Postal;
import com.quararex.contact.entity.Relation;
import com.quararex.contact.entity.Sip;
import com.quararex.contact.entity.Website;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * One address book contact: its _ID, display name and the rows of each data kind. Lists stay
 * null until set.
 */
public class Contact {

	public String id;
	public String name;

	public List<Email> emails;
	public List<Event> events;
	public List<GroupMembership> groups;
	public List<Im> ims;
	public List<Name> names;
	public List<Nickname> nicknames;
	public List<Note> notes;
	public List<Orgnization> orgnizations;
	public List<Phone> phones;
	public List<Photo> photos;
	public List<Postal> postals;
	public List<Relation> relations;
	public List<Sip> sips;
	public List<Website> websites;

	public void setEmails(List<Email> emails) {
		this.emails = emails;
	}

	public void setEvents(List<Event> events) {
		this.events = events;
	}

	public void setGroupMemberships(List<GroupMembership> groups) {
		this.groups = groups;
	}

	public void setIms(List<Im> ims) {
		this.ims = ims;
	}

	public void setNames(List<Name> names) {
		this.names = names;
	}

	public void setNicknames(List<Nickname> nicknames) {
		this.nicknames = nicknames;
	}

	public void setNotes(List<Note> notes) {
		this.notes = notes;
	}

	public void setOrgnizations(List<Orgnization> orgnizations) {
		this.orgnizations = orgnizations;
	}

	public void setPhones(List<Phone> phones) {
		this.phones = phones;
	}

	public void setPhotos(List<Photo> photos) {
		this.photos = photos;
	}

	public void setPostals(List<Postal> postals) {
		this.postals = postals;
	}

	public void setRelations(List<Relation> relations) {
		this.relations = relations;
	}

	public void setSips(List<Sip> sips) {
		this.sips = sips;
	}

	public void setWebsites(List<Website> websites) {
		this.websites = websites;
	}

	/**
	 * JSON array text of the entities' toJson(). A null list gives null; null entities and
	 * entities whose toJson() fails are left out.
	 */
	public static String toString(List<? extends Entity> list) {
		if (list == null) {
			return null;
		}
		JSONArray array = new JSONArray();
		for (Entity e : list) {
			JSONObject obj = e == null ? null : e.toJson();
			if (obj != null) {
				array.put(obj);
			}
		}
		return array.toString();
	}
}

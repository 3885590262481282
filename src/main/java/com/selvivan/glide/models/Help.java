/*
 * Plain JSON model for one help entry: a section string plus a list of SectionContents. The
 * JsonField annotations let LoganSquare map both fields through getters and setters, and equals
 * and hashCode compare the two fields by value.
 */
package com.selvivan.glide.models;

import androidx.annotation.NonNull;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

import java.util.ArrayList;
import java.util.Objects;

@JsonObject
public class Help
{

	@JsonField
	public String section;

	@JsonField
	public ArrayList<SectionContents> sectionContents;

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}

		// Requiring the exact class means a subclass instance never equals a Help, which keeps
		// equals symmetric.
		if (obj == null || Help.class != obj.getClass())
		{
			return false;
		}

		Help that = (Help) obj;

		// List equality is element by element, so it also depends on SectionContents.equals.
		return Objects.equals(this.section, that.section) && Objects.equals(this.sectionContents, that.sectionContents);
	}

	/**
	 * @return section
	 */
	public String getSection()
	{
		return this.section;
	}

	/**
	 * @return sectionContents
	 */
	public ArrayList<SectionContents> getSectionContents()
	{
		return this.sectionContents;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Uses the same two fields as equals, so equal objects hash alike; changing either field
		// while the object is in a hash set changes its hash.
		return Objects.hash(this.section, this.sectionContents);
	}

	/**
	 * @param section section
	 */
	public void setSection(String section)
	{
		this.section = section;
	}

	/**
	 * @param sectionContents sectionContents
	 */
	public void setSectionContents(ArrayList<SectionContents> sectionContents)
	{
		this.sectionContents = sectionContents;
	}

	/**
	 * @see Object#toString()
	 */
	@NonNull
	@Override
	public String toString()
	{
		return "Help{" +
				"section='" + section + '\'' +
				", sectionContents=" + sectionContents +
				'}';
	}

}

/*
 * A named tree whose children are Strings or nested SectionLists, kept in insertion order. Adding
 * a SectionList child sets this list as its parent, which gives upward navigation through
 * getParent.
 */
package com.cyvivik.WhatsForDinner.support;

import java.util.List;
import java.util.Vector;

public class SectionList
{
	private String mName = "";

	private Vector<Object> mChildren = new Vector<Object>();

	private SectionList mParent = null;

	public SectionList()
	{
		this("");
	}

	public SectionList(String name)
	{
		mName = name;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	/**
	 * A SectionList added to a second parent gets its parent reset but stays in the first parent's
	 * children too.
	 */
	public void addChild(Object child)
	{
		mChildren.add(child);
		if (child instanceof SectionList)
			((SectionList)child).setParent(this);
	}

	// Return either a string or a section
	public Object getChild(int index)
	{
		return mChildren.get(index);
	}

	/**
	 * True for a String child and false for a nested list, despite the name; getFlatChildList
	 * depends on this split.
	 */
	public boolean isChildSection(int index)
	{
		return getChild(index) instanceof String;
	}

	// Could be strings or SectionLists
	@SuppressWarnings("unchecked")
	public Vector<Object> getChildren()
	{
		// A shallow copy, so callers can edit the returned vector without changing the tree, while
		// the child objects stay shared.
		return (Vector<Object>)mChildren.clone();
	}

	/**
	 * Covers one level only: a nested list contributes its name, not its contents. For example
	 * children "A" and list "B" holding "C" give ["A", "B"].
	 */
	public List<String> getFlatChildList()
	{
		Vector<String> list = new Vector<String>();

		for (int i = 0; i < size(); i++)
		{
			if (isChildSection(i))
			{
				list.add((String)getChild(i));
			}
			else
			{
				list.add(((SectionList)getChild(i)).getName());
			}
		}

		return list;
	}

	public void setParent(SectionList parent)
	{
		mParent = parent;
	}

	public SectionList getParent()
	{
		return mParent;
	}

	public int size()
	{
		return mChildren.size();
	}
}

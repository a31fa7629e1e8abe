/*
 * An undoable action that points members with broken file links at their replacement files. The
 * static helper picks the affected members before the superclass is constructed. doWork snapshots
 * each member once and rewrites its links, and undoWork restores those snapshots by member ID.
 */
package com.t4l.wb;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.doc.DocumentEditor;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualTextBox;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class ReplaceLinksAction extends Action
{

	/**
	 * Collects the members whose broken File key also has an entry in fixedLinks. A value may be
	 * one VisualMember or a Vector of them, and other values are skipped.
	 */
	private static VisualMember[] getChangedMembers(Hashtable fixedLinks, Hashtable brokenLinks)
	{
		Vector members = new Vector();

		Enumeration keys = brokenLinks.keys();
		while (keys.hasMoreElements())
		{
			File badFile = (File) keys.nextElement();
			if (fixedLinks.containsKey(badFile) == true)
			{
				Object linked = brokenLinks.get(badFile);
				if (linked instanceof VisualMember)
					members.add(linked);
				else if (linked instanceof Vector)
				{
					members.addAll((Vector) linked);
				}
			}
		}

		return (VisualMember[]) members.toArray(new VisualMember[members.size()]);
	}

	Hashtable fixedLinks;
	Hashtable originals;

	public ReplaceLinksAction(DocumentEditor docEditor, Hashtable fixedLinks, Hashtable brokenLinks)   throws LockedException
	{
		super(docEditor, getChangedMembers(fixedLinks, brokenLinks), docEditor.getSelectionModel().getSelection(), docEditor.getSelectionModel().getSelection());
		// A shallow copy, so later edits to the caller's table do not change what redo applies.
		this.fixedLinks = (Hashtable) fixedLinks.clone();
	}

	protected boolean concatenateAfter(Action earlierAction)
	{
		return false;
	}

	protected void doWork() throws Exception
	{
		Object[] objects = getChangedObjects();

		// Snapshots are taken on the first run only, so a redo after undo still keeps the
		// pre-change state. Text boxes are cloned whole because replaceLinks may alter several
		// links inside them; other members keep just their link.
		if (originals == null)
		{
			originals = new Hashtable();
			for (int i = 0;i < objects.length;i++)
			{
				VisualMember m = (VisualMember) objects[i];
				if (m instanceof VisualTextBox)
					originals.put(new Long(m.getID()), m.cloneNode());
				else
					originals.put(new Long(m.getID()), m.getLink());
			}
		}

		for (int i = 0;i < objects.length;i++)
		{
			VisualMember m = (VisualMember) objects[i];
			if (m instanceof VisualTextBox)
				((VisualTextBox) m).replaceLinks(fixedLinks);
			else
			{
				File badFile = (File) m.getLink();
				m.setLink(fixedLinks.get(badFile));
			}
		}
	}

	protected void undoWork() throws Exception
	{
		Object[] objects = getChangedObjects();

		for (int i = 0;i < objects.length;i++)
		{
			VisualMember m = (VisualMember) objects[i];

			Object original = originals.get(new Long(m.getID()));
			if (original instanceof VisualMember)
				m.assign(original);
			else
				m.setLink(original);
		}
	}
}

/*
 * Gathers the files of open requests into pendingFiles and hands them all at once, as one File
 * array, to a new instance of theClass. Each openDocument call records its time and schedules
 * runnable through ActionManager. runnable waits until 300 ms have passed since the last request
 * and the registrar is not locked down, then drains the list, and stops itself once the list is
 * empty. theClass needs a public constructor taking File[].
 */
package com.t4l.doc;

import com.t4l.action.ActionManager;
import com.t4l.registrar.Registrar;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Vector;

public class ClassDocumentOpener implements DocumentOpener
{

	Class theClass;
	Registrar registrar;
	Constructor fileConstructor;
	Vector pendingFiles;

	/**
	 * Static, so requests to every opener delay each other's batches.
	 */
	public static long lastOpenCalledAt;

	Runnable runnable = new Runnable()
	{
		public void run()
		{

			synchronized (pendingFiles)
			{
				if (pendingFiles.size() == 0)
				{
					ActionManager.stopRunnable(this);
					return;
				}
			}

			long time = System.currentTimeMillis();
			// wait until open requests have settled and the registrar is not locked
			if (time - lastOpenCalledAt < 300 || (registrar != null && registrar.isLockedDown() == true))
				return;

			File[] array = null;
			synchronized (pendingFiles)
			{
				array = new File[pendingFiles.size()];

				for (int i = 0;i < array.length;i++)
				{
					array[i] = (File) pendingFiles.remove(0);
				}
			}

			try
			{
				fileConstructor.newInstance(new Object[] {array});
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			catch (InstantiationException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}

			// Files added while the constructor ran keep the runnable going for another batch.
			synchronized (pendingFiles)
			{
				if (pendingFiles.size() == 0)
					ActionManager.stopRunnable(this);
			}

		}
	};

	public ClassDocumentOpener(Registrar reg, Class cls) throws NoSuchMethodException
	{
		pendingFiles = new Vector();
		// Launches then reach openDocument as null, which only updates lastOpenCalledAt.
		Mac141DocumentHandler.ALLOW_LAUNCH_WITH_NULL = true;
		theClass = cls;
		registrar = reg;

		File[] array = new File[0];
		fileConstructor = cls.getConstructor(new Class[] {array.getClass()});
	}

	public void openDocument(File file)
	{
		lastOpenCalledAt = System.currentTimeMillis();

		if (file != null)
		{
			String name = file.getName();
			String[] ignore = DocumentOpener.ignorableNames;
			for (int i = 0;i < ignore.length;i++)
			{
				if (ignore[i].equalsIgnoreCase(name) == true)
					return;
			}
		}

		if (file == null)
			return;

		synchronized (pendingFiles)
		{
			if (pendingFiles.contains(file) == false)
				pendingFiles.add(file);
			else
				System.err.println("ClassDocumentOpener Already Pending: " + file.getAbsolutePath());

			lastOpenCalledAt = System.currentTimeMillis();
		}

		ActionManager.scheduleTimedRunnable(runnable, 100);
	}
}

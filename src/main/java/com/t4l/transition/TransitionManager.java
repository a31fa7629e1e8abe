/*
 * Keeps a static registry that maps each Transition to the TransitionRenderer that claimed it
 * first. A static initializer fills the registry with the built-in renderers, and
 * addTransitionRenderer or loadClasses can add more later. getTransitions and the Legacy
 * name-based helpers read the registry's keys. paintTransition, prepareTransition,
 * finishedTransition and isOpaque look up the renderer for a Transition and forward the call to it
 * under one shared lock. Checked exceptions from those calls are logged and rethrown wrapped in
 * RuntimeException, while unchecked ones pass through unchanged.
 */
package com.t4l.transition;

import com.t4l.awt.Paintable;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class TransitionManager
{
	/**
	 * Each k/v pair will pair a TransitionRenderer with a Transition that it supports.
	 */
	static Hashtable map = new Hashtable();

	/**
	 * Returns all the transitions that are supported by the given TransitionRenderers.
	 */
	public static Transition [] getTransitions( boolean includeRandomTransition )
	{
		// Defaults to speeds 0, 1 and 2 with raster transitions included, so a transition whose
		// estimated performance is outside that set is left out even here.
		return getTransitions(includeRandomTransition, true, new int [] { 0, 1, 2 });
	}


	/**
	 * Wraps the Transition-based API in String lookups; each method resolves names through
	 * getTransitionByName first.
	 */
	public static class Legacy
	{
		/**
		 * Returns whether or not these options indicate an opaque rendering.
		 */
		public static boolean isOpaque(String transitionName, String optionName)
		{
			// Unknown transition or option names resolve to null, and a null transition makes the
			// outer isOpaque return false.
			return TransitionManager.isOpaque(getTransitionByName(transitionName), getTransitionOptionByNames(transitionName, optionName));
		}


		/**
		 * Returns the names of the transition options for the given transition.
		 */
		public static String [] getOptions(String transitionName)
		{
			// Callers must pass a registered name, since the lookup returns null for unknown ones.
			Transition transition = getTransitionByName(transitionName);
			TransitionOption [] options = transition.getOptions();
			String [] optionNames = new String[options.length];
			for(int i = 0; i < options.length; i++)
			{
				optionNames[i] = options[i].getName();
			}
			return optionNames;
		}


		/**
		 * Returns all the transition names that are supported by the given TransitionRenderers.
		 */
		public static String [] getNames( boolean includeRandomTransition )
		{
			Transition [] all = TransitionManager.getTransitions(includeRandomTransition);
			String [] names = new String[all.length];
			for(int i = 0; i < names.length; i++)
			{
				names[i] = all[i].getName();
			}
			return names;
		}


		public static Transition getTransitionByName(String name)
		{
			// Linear scan over the registry's keys that ignores case. It returns the first hit in
			// Hashtable iteration order, or null when nothing matches.
			Set allTransitions = TransitionManager.map.keySet();
			Iterator iter = allTransitions.iterator();
			while(iter.hasNext())
			{
				Transition t = (Transition) iter.next();
				if(t.getName().equalsIgnoreCase(name))
				{
					return t;
				}
			}
			return null;
		}


		public static TransitionOption getTransitionOptionByNames(String transitionName, String optionName)
		{
			Transition t = getTransitionByName(transitionName);
			if(t == null)
			{
				return null;
			}

			TransitionOption [] options = t.getOptions();
			for(int i = 0; i < options.length; i++)
			{
				// Unlike the transition lookup, option names are compared case-sensitively.
				if(options[i].getName().equals(optionName))
				{
					return options[i];
				}
			}
			return null;
		}


		public static boolean isRandomTransition(String transitionName)
		{
			Transition transition = getTransitionByName(transitionName);
			TransitionRenderer t = transition == null ? null : (TransitionRenderer) map.get(transition);

			if(t == null)
			{
				return false;
			}

			Class rendererClass = t.getClass();

			// This is an exact class comparison, so a subclass of RandomTransition does not count.
			return rendererClass.equals(RandomTransition.class);
		}
	}


	/**
	 * Returns all the transitions that are supported by the given TransitionRenderers.
	 */
	public static Transition [] getTransitions(
		boolean includeRandomTransition,
		boolean includeRasterTransitions,
		int [] speeds )
	{
		// Copying the keys into a TreeSet sorts them by Transition's natural ordering, so the
		// result follows that order rather than Hashtable order.
		TreeSet originalTransitions = new TreeSet(map.keySet());
		Iterator originalTransitionsIter = originalTransitions.iterator();
		Vector list = new Vector();
		while(originalTransitionsIter.hasNext())
		{
			Transition originalTransition = (Transition) originalTransitionsIter.next();
			TransitionRenderer t = (TransitionRenderer) map.get(originalTransition);
			// Asks the owning renderer again with the raster flag. The registry key survives only
			// if it is still in this list, which is how includeRasterTransitions filters.
			Transition [] newTransitions = t.getTransitions(includeRasterTransitions);
			for(int i = 0; i < newTransitions.length; i++)
			{
				boolean hit = false;
				if(newTransitions[i].equals(originalTransition))
				{
					// Keeps the key only if its estimated performance equals one of the requested
					// speeds. For example, with speeds {0, 1, 2} a transition estimated at 1 is
					// kept and one estimated at 3 is dropped. When includeRandomTransition is
					// false, transitions owned by exactly the RandomTransition class are dropped
					// too.
					int performance = t.getEstimatedPerformance(originalTransition, null);
					for(int j = 0; j < speeds.length; j++)
					{
						if(speeds[j] == performance)
						{
							if( !includeRandomTransition )
							{
								Class rendererClass = t.getClass();

								if(!rendererClass.equals(RandomTransition.class))
								{
									hit = true;
								}
							}
							else
							{
								hit = true;
							}
						}
					}
					if(hit)
					{
						list.add(originalTransition);
					}
				}
			}
		}

		return (Transition []) list.toArray(new Transition [list.size()]);
	}


	static
	{
		// Runs once at class load, so the built-in renderers are registered before any static
		// method is used.
		initialize();
	}


	/**
	 * Set before any renderer is attempted, so a renderer that fails during startup is not retried
	 * on later initialize() calls.
	 */
	private static boolean added;


	public static void initialize()
	{
		if(!added)
		{
			added = true;

			// Each renderer is registered in its own try, so one failing does not stop the others.
			// The order also sets precedence, since DefaultTransitions claims shared transitions
			// before the later renderers.
			try
			{
				addTransitionRenderer(new DefaultTransitions());
			}
			catch( Throwable t )
			{
				ErrorManager.println(t);
			}

			try
			{
				addTransitionRenderer(new RandomTransition());
			}
			catch( Throwable t )
			{
				ErrorManager.println(t);
			}

			try
			{
				addTransitionRenderer(new BricTransitionRenderer());
			}
			catch( Throwable t )
			{
				ErrorManager.println(t);
			}
		}
	}


	/**
	 * Adds a TransitionRenderer to the system and makes it available for use.
	 */
	public static void addTransitionRenderer(TransitionRenderer r)
	{
		// Starts empty, so a renderer whose getTransitions throws registers nothing.
		Transition [] transitions = new Transition[0];
		try
		{
			transitions = r.getTransitions(true);
		}
		catch( Throwable t )
		{
			System.err.println("An error occurred while getting the names of the supported transitions:");
			ErrorManager.println(t);
		}
		for(int i = 0; i < transitions.length; i++)
		{
			// Existing keys are left alone, so a renderer added later never takes over a
			// Transition already claimed.
			if(!map.containsKey(transitions[i]))
			{
				if(transitions[i] == null && Debugger.isDebugging())
				{
					System.err.println(r.getClass().getName());
					throw new NullPointerException();
				}
				else
				{
					map.put(transitions[i], r);
				}
			}
		}
	}


	/**
	 * Remembers every class passed to loadClasses, whether or not it loaded, so no class is
	 * instantiated twice.
	 */
	private static Vector previouslyTriedClasses = null;


	public static void loadClasses(Class [] classes)
	{
		if(previouslyTriedClasses == null && classes.length > 0)
		{
			previouslyTriedClasses = new Vector();
		}

		for(int i = 0; i < classes.length; i++)
		{
			if(!previouslyTriedClasses.contains(classes[i]))
			{
				boolean success = false;
				// Recorded before instantiation, so a class that fails is not retried.
				previouslyTriedClasses.add(classes[i]);
				try
				{
					// Needs an accessible no-argument constructor. Any failure, including a class
					// that is not a TransitionRenderer, is swallowed and the class is skipped.
					TransitionRenderer r = (TransitionRenderer) classes[i].newInstance();
					addTransitionRenderer(r);
					success = true;
				}
				catch( Throwable e )
				{}
			}
		}
	}


	/**
	 * Returns the options for a given Transition name
	 */
	public static TransitionOption [] getOptions( Transition type )
	{
		if(type == null)
		{
		 	throw new NullPointerException("No transition name was provided.");
		 }

		// After its first run initialize() does nothing, so this call costs only a flag check.
		initialize();
		TransitionRenderer r = (TransitionRenderer) map.get(type);
		if(r == null)
		{
			throw new RuntimeException(
				"No TransitionRenderer was found that supported \"" + type + "\".");
		}
		try
		{
			// The options come from the Transition itself, and the renderer lookup above only
			// checks that some renderer supports it. A failure here is logged and yields an empty
			// array.
			return type.getOptions();
		}
		catch( Throwable t )
		{
			System.err.println("An error occurred while getting the options for the transition \"" + type + "\"");
			ErrorManager.println(t);
			return new TransitionOption [0];
		}
	}


	/**
	 * Shared by every forwarding method below, so renderer calls from different threads run one at
	 * a time.
	 */
	private static Object transitionLock = new Object();


	/**
	 * Gets a valid TransitionRenderer from the given Transition name and
	 * attempts to render it with the supplied arguments.  Unchecked exceptions
	 * are rethrown; any other error is logged and wrapped in a RuntimeException.
	 */
	public static Rectangle paintTransition(
		Graphics2D g,
		BufferedImage bi1,
		BufferedImage bi2,
		Transition type,
		TransitionOption options,
		float progress,
		boolean drawEntireImage )
	{
		// An unregistered type returns null without painting anything.
		TransitionRenderer r = (TransitionRenderer) map.get(type);
		if(r == null)
		{
			if(r != null && !r.equals(""))
			{
				throw new NullPointerException(
					"Didn't retrieve a plug-in to render the \"" + type + "\" transition.");
			}

			return null;
		}

		Throwable error = null;
		Rectangle returnValue = null;
		try
		{
			synchronized(transitionLock)
			{
				returnValue = r.paintTransition(g, bi1, bi2, type, options, progress, drawEntireImage);
			}
		}
		catch( Throwable t )
		{
			error = t;
		}

		if(error != null)
		{
			// Unchecked exceptions and Errors are rethrown unchanged, and only checked exceptions
			// are logged and wrapped, so callers need no throws clause.
			if(error instanceof RuntimeException)
			{
				throw (RuntimeException) error;
			}
			else if(error instanceof Error)
			{
				throw (Error) error;
			}
			else
			{
				System.err.println(
					"The following error occurred while trying to paint the transition \"" + type + " " + options + "\":");
				ErrorManager.println(error);
				throw new RuntimeException(
					"An error occurred while trying to paint the transition \"" + type + " " + options + "\".  See the error log for details.");
			}
		}

		return returnValue;
	}


	/**
	 * Gets a valid TransitionRenderer from the given Transition name and
	 * attempts to render it with the supplied arguments.  Unchecked exceptions
	 * are rethrown; any other error is logged and wrapped in a RuntimeException.
	 */
	public static Rectangle paintTransition(
		Graphics2D g,
		Paintable img1,
		Paintable img2,
		Transition type,
		TransitionOption options,
		float progress,
		boolean drawEntireImage )
	{
		// Same flow as the BufferedImage overload, differing only in the image type passed to the
		// renderer.
		TransitionRenderer r = (TransitionRenderer) map.get(type);
		if(r == null)
		{
			if(r != null && !r.equals(""))
			{
				throw new NullPointerException(
					"Didn't retrieve a plug-in to render the \"" + type + "\" transition.");
			}

			return null;
		}

		Throwable error = null;
		Rectangle returnValue = null;
		try
		{
			synchronized(transitionLock)
			{
				returnValue = r.paintTransition(g, img1, img2, type, options, progress, drawEntireImage);
			}
		}
		catch( Throwable t )
		{
			error = t;
		}

		if(error != null)
		{
			if(error instanceof RuntimeException)
			{
				throw (RuntimeException) error;
			}
			else if(error instanceof Error)
			{
				throw (Error) error;
			}
			else
			{
				System.err.println(
					"The following error occurred while trying to paint the transition \"" + type + " " + options + "\":");
				ErrorManager.println(error);
				throw new RuntimeException(
					"An error occurred while trying to paint the transition \"" + type + " " + options + "\".  See the error log for details.");
			}
		}

		return returnValue;
	}


	/**
	 * Gets a valid TransitionRenderer from the given Transition name and
	 * lets it prepare the transition.
	 */
	public static void prepareTransition(Transition name, TransitionOption options, Dimension d)
	{
		// A null name returns quietly. A non-null name with no renderer throws
		// NullPointerException unless the Transition's equals accepts the empty string.
		TransitionRenderer r = name == null ? null : (TransitionRenderer) map.get(name);
		if(r == null)
		{
			if(name != null && !name.equals(""))
			{
				throw new NullPointerException(
					"Didn't retrieve a plug-in to render the \"" + name + "\" transition.");
			}

			return;
		}

		Throwable error = null;
		try
		{
			synchronized(transitionLock)
			{
				r.prepareTransition(name, options, d);
			}
		}
		catch( Throwable t )
		{
			error = t;
		}

		if(error != null)
		{
			if(error instanceof RuntimeException)
			{
				throw (RuntimeException) error;
			}
			else if(error instanceof Error)
			{
				throw (Error) error;
			}
			else
			{
				System.err.println(
					"The following error occurred while trying to paint the transition \"" + name + " " + options + "\":");
				ErrorManager.println(error);
				throw new RuntimeException(
					"An error occurred while trying to paint the transition \"" + name + " " + options + "\".  See the error log for details.");
			}
		}
	}


	/**
	 * Gets a valid TransitionRenderer from the given Transition name and
	 * tells it that the transition has finished.
	 */
	public static void finishedTransition(Transition name, TransitionOption options, Dimension d)
	{
		// Same lookup rules as prepareTransition, with the call forwarded to the renderer under
		// the shared lock.
		TransitionRenderer r = name == null ? null : (TransitionRenderer) map.get(name);
		if(r == null)
		{
			if(name != null && !name.equals(""))
			{
				throw new NullPointerException(
					"Didn't retrieve a plug-in to render the \"" + name + "\" transition.");
			}

			return;
		}

		Throwable error = null;
		try
		{
			synchronized(transitionLock)
			{
				r.finishedTransition(name, options, d);
			}
		}
		catch( Throwable t )
		{
			error = t;
		}

		if(error != null)
		{
			if(error instanceof RuntimeException)
			{
				throw (RuntimeException) error;
			}
			else if(error instanceof Error)
			{
				throw (Error) error;
			}
			else
			{
				System.err.println(
					"The following error occurred while trying to paint the transition \"" + name + " " + options + "\":");
				ErrorManager.println(error);
				throw new RuntimeException(
					"An error occurred while trying to paint the transition \"" + name + " " + options + "\".  See the error log for details.");
			}
		}
	}


	/**
	 * Returns whether or not these options indicate an opaque rendering.
	 */
	public static boolean isOpaque(Transition name, TransitionOption options)
	{
		TransitionRenderer r = name == null ? null : (TransitionRenderer) map.get(name);
		if(r == null)
		{
			// A missing or blank transition is treated as not opaque rather than as an error,
			// while a named but unregistered transition throws.
			if(name == null || name.getName().equals(""))
			{
				return false;
			}

			throw new NullPointerException(
				"Didn't retrieve a plug-in to render the \"" + name + "\" transition.");
		}

		Throwable error = null;
		boolean returnValue = false;
		try
		{
			synchronized(transitionLock)
			{
				returnValue = r.isOpaque(name, options);
			}
		}
		catch( Throwable t )
		{
			error = t;
		}

		if(error != null)
		{
			if(error instanceof RuntimeException)
			{
				throw (RuntimeException) error;
			}
			else if(error instanceof Error)
			{
				throw (Error) error;
			}
			else
			{
				System.err.println(
					"The following error occurred while trying to paint the transition \"" + name + " " + options + "\":");
				ErrorManager.println(error);
				throw new RuntimeException(
					"An error occurred while trying to paint the transition \"" + name + " " + options + "\".  See the error log for details.");
			}
		}

		return returnValue;
	}
}

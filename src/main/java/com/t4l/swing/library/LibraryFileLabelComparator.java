package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.io.NaturalStringComparator;

import javax.swing.JLabel;

/**
 * Orders labels, resource objects and strings by natural string order, ignoring case.
 */
public class LibraryFileLabelComparator extends NaturalStringComparator
{

   public LibraryFileLabelComparator()
   {
     setCaseSensitive(false);
   }
  
   /**
    *The obj1 and obj2 can be LibraryResourceLabels, JLabels, ResourceObjects or Strings.
    *LibraryResourceLabels are ordered by the weight of their library objects, then by text.
    *For JLabels their text is used, for ResourceObjects their name.
    *Compares its two arguments for order. Returns a negative integer, zero, or a positive 
    *integer as the first argument is less than, equal to, or greater than the second.
    **/
   public int compare(Object obj1, Object obj2)
   {
     boolean obj1Container = false;
     boolean obj2Container = false;
     
     if ( (obj1 instanceof LibraryResourceLabel) && (obj2 instanceof LibraryResourceLabel) )
     {
        ResourceObject o1 = ((LibraryResourceLabel)obj1).getLibraryObject();
        ResourceObject o2 = ((LibraryResourceLabel)obj2).getLibraryObject();
      
        int w1 = o1.getWeight();
        int w2 = o2.getWeight();
        
        // Unset weights (-1) become MAX_VALUE so unweighted labels sort after weighted ones.
        if (w1 == -1)  w1 = Integer.MAX_VALUE;
        if (w2 == -1)  w2 = Integer.MAX_VALUE;
        
        obj1Container = o1.isResourceContainer();
        obj2Container = o2.isResourceContainer();
        
        
        // On Windows, containers come before files even ahead of weight.
        if (OSTricks.usingWindows)
        {
          if (obj1Container && !obj2Container)
            return -1;
          if (obj2Container && !obj1Container)
            return 1;
        }
        
        
        // w1 - w2 is only correct while both weights are non-negative; 5 against MAX_VALUE gives a
        // large negative result.
        if (w1 == w2)
          return super.compare( ((LibraryResourceLabel)obj1).getText(), ((LibraryResourceLabel)obj2).getText()); 
        else
          return w1 - w2;
        
        
     }
     if ( obj1 instanceof JLabel )
       obj1 = ((JLabel)obj1).getText();
    
    if ( obj2 instanceof JLabel )
        obj2 = ((JLabel)obj2).getText();
    
    
    
    // Only ResourceObjects carry a container flag; labels and strings count as non-containers.
    if (obj1 instanceof ResourceObject )
    {
      obj1Container = ((ResourceObject)obj1).isResourceContainer();
      obj1 = ((ResourceObject)obj1).getName();
    }
    if ( obj2 instanceof ResourceObject )
    {
      obj2Container = ((ResourceObject)obj2).isResourceContainer();
      obj2 = ((ResourceObject)obj2).getName();
    }
    
   
    //on Windows, always put containers before files
    
    if (OSTricks.usingWindows)
    {
      if (obj1Container && !obj2Container)
         return -1;
      if (obj2Container && !obj1Container)
        return 1;
    }
       
    
    // Any remaining object compares by its toString; a null argument throws a
    // NullPointerException.
    return super.compare(obj1.toString(), obj2.toString()); 
   }   
    
}

/*
 * Recursively walks a folder tree from the constructor, passing every non-directory file to the
 * abstract visit method and keeping a shared found flag. The flag is set to true when any visit
 * returns true and is never set back to false by the walk, so the result covers everything visited
 * so far. Subclasses decide what counts as found; setFound lets a caller reset the flag before
 * walking again.
 */
package co.obvanex.model.utils;

import java.io.File;

public abstract class FileWalker
{
    File rootFolder = null;
    boolean found = false;

    public FileWalker(File rootFolder)
    {
        this.rootFolder = rootFolder;

        // The walk runs inside the constructor, so visit is called before any subclass constructor
        // body has run.
        walk(rootFolder);
    }

    public boolean walk(File source)
    {
        if (source.isDirectory())
        {
            File[] children = source.listFiles();
            // listFiles() returns null for unreadable folders; the null check makes such folders
            // count as empty.
            for (int i = 0; children != null && i < children.length; i++)
            {
                File childFile = children[i];

                boolean childFound = false;
                childFound = walk(childFile);

                if (childFound)
                {
                    found = childFound;
                }
            }
        } else
        {
            boolean childFound = false;
            childFound = visit(source);

            if (childFound)
            {
                found = childFound;
            }
        }

        // Returns the shared flag, not this subtree's result, so once any file matched every later
        // call returns true.
        return found;
    }

    public boolean isFound()
    {
        return found;
    }

    public void setFound(boolean found)
    {
        this.found = found;
    }

    public abstract boolean visit(File file);
}

/*
 * Runnable that calls Nivelet_Activity.changeLevel with the image, level and level number it was
 * built with, but only when the current-level string matches one of three known names.
 */
package com.example.meso;

public class ChangeLevelThread implements Runnable
{
    private Nivelet_Activity niveletActivity;
    private String level;
    private int image;
    private int levelNr;
    private String currentLevel;

    public ChangeLevelThread(Nivelet_Activity niveletActivity,int image,String level,
                             int levelNr,String currentLevel)
    {
        this.niveletActivity = niveletActivity;
        this.level = level;
        this.image = image;
        this.levelNr = levelNr;
        this.currentLevel = currentLevel;
    }

    @Override
    public void run()
    {
        // Matching ignores case, and every branch makes the same call; any other string makes run
        // do nothing.
        if(currentLevel.equalsIgnoreCase("Avancuar"))
        {
            niveletActivity.changeLevel(image,level,levelNr);
        }
        else
        if(currentLevel.equalsIgnoreCase("Mesatar"))
        {
            niveletActivity.changeLevel(image,level,levelNr);
        }
        else
        if(currentLevel.equalsIgnoreCase("Fillestar"))
        {
            niveletActivity.changeLevel(image,level,levelNr);
        }

    }
}

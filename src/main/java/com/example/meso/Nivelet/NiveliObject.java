/*
 * Holds one level's display and progress data, filled by Nivelet in createLevels and read when
 * building buttons and handling popups. Each flag has an overloaded pair: isX(boolean) sets it and
 * isX() reads it.
 */
package com.example.meso.Nivelet;

public class NiveliObject {

    private String emri;
    /**
     * Name of the tier's button background drawable, resolved by Nivelet through getIdentifier.
     */
    private String background;
    private String levelIcon;
    private boolean isLocked;
    private boolean isReady;
    /**
     * The level's test file name, used in preference keys and to load its tests.
     */
    private String level;
    /**
     * The level's position in the parsed list.
     */
    private int ID;
    /**
     * A count of 1 to 3 selects a heart image; other values show none.
     */
    private int heartsFinished;
    private boolean isOpened;

    public NiveliObject() {
    }

    public void setEmri(String s){
        this.emri = s;
    }
    public void setBackgroundRes(String background){
        this.background = background;
    }
    public String getEmri(){
        return this.emri;
    }
    public int getID() {
        return ID;
    }
    public void setID(int ID) {
        this.ID = ID;
    }
    public String getLevel(){
        return this.level;
    }
    public void setLevel(String level){
        this.level = level;
    }
    public void setLevelIcon(String background){
        this.levelIcon = background;
    }
    public String getLevelIcon(){
        return this.levelIcon;
    }
    public String getBackgroundRes(){
        return this.background;
    }
    public void isLocked(boolean isLocked){
        this.isLocked = isLocked;
    }
    public boolean isLocked(){
        return this.isLocked;
    }
    public void isReady(boolean isReady){
        this.isReady = isReady;
    }
    public boolean isReady(){
        return this.isReady;
    }
    public void isOpened(boolean isOpened){
        this.isOpened = isOpened;
    }
    public boolean isOpened(){
        return this.isOpened;
    }
    public int getHeartsFinished() {
        return heartsFinished;
    }
    public void setHeartsFinished(int heartsFinished) {
        this.heartsFinished = heartsFinished;
    }
}

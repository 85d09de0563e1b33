/*
 * Plain holder for one layout screen: a name, its layout text and whether it is the main screen,
 * which defaults to false.
 */
package com.obrovio.data.services.applications;

public class LayoutScreen {
    String mName;
    String mLayout;
    boolean mMain;

    public LayoutScreen (){
        mMain = false;
    }

    public LayoutScreen (String name, String layout, boolean isMain){
        mName = name;
        mLayout = layout;
        mMain = isMain;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getLayout() {
        return mLayout;
    }

    public void setLayout(String layout) {
        this.mLayout = layout;
    }

    public boolean isMain() {
        return mMain;
    }

    /**
     * This overload of isMain takes a value and acts as the setter for the main flag.
     */
    public void isMain(boolean main) {
        mMain = main;
    }
}

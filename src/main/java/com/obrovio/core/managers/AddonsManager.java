/*
 * Finds an add-on by name from the addons.xml file in the data directory. The file is re-read into
 * a new AddonsGroup on each lookup, and nothing is cached.
 */
package com.obrovio.core.managers;

import android.util.Log;

import com.obrovio.core.data.Addon;
import com.obrovio.core.data.AddonsGroup;
import com.obrovio.core.globals.Path;

import java.io.IOException;

public class AddonsManager {

    public static Addon getAddonByName(String nameAddon){

        Addon addonSearched = null;

        AddonsGroup addons = new AddonsGroup();

        try
        {
            // A missing or unreadable file is caught below, logged, and results in null.
            FilesManager.loadObjectFromFile(Path.getAddonsDir(), addons);

            if(addons.getAddons() != null){
                for(Addon a : addons.getAddons()){
                    // The first add-on with an exactly equal name wins; if none matches, null is
                    // returned.
                    if (a.getName().equals(nameAddon)){
                        addonSearched = a;
                        break;
                    }
                }
            }
        }
        catch(IOException ex)
        {
            Log.e("AddonsManager","Fichero "+Path.getAddonsDir()+ " no encontrado.");
        }
        return addonSearched;
    }

    public static void showFileNotFoundError(){
    }
}

/*
 * Gradle task that, for one build variant, picks a plist file and copies it into a conf folder
 * under the app's assets directory. setupPlist runs the steps in order. It first publishes the
 * extension to the plugin companion and sets the log file path. It then requires a global plist
 * and returns early when the variant is disabled. Next it prefers a per-variant plist over the
 * global one and validates the file. Finally it empties or creates the conf folder and copies the
 * plist there. Variant lookups match names ignoring case, and getAssetPath falls back to the main
 * source set's assets folder.
 */
package com.ca.dxapm.sdk.gradle.plugin.extension;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.AndroidSourceSet;
import com.android.utils.FileUtils;
import com.ca.dxapm.sdk.gradle.plugin.CADxAPMPlugin;
import com.ca.dxapm.sdk.gradle.plugin.logs.Logger;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;

import javax.inject.Inject;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskAction;

public class CADxAPMExtensionTask extends DefaultTask
{
    /**
     * Absolute form of the chosen plist path, set during setupPlist and reused in the copy failure
     * message.
     */
    String plistAbsolutePath;
    String variantName;

    Project parentProject;
    /**
     * The project and variant name are passed in when the task is created, one task per variant.
     */
    @Inject
    public CADxAPMExtensionTask(Project project, String variant) {
        this.parentProject = project;
        this.variantName = variant;
    }
    @TaskAction
    public void setupPlist()  throws Exception
    {
        Logger.debug( "Configuring CAExtension for variant " + variantName );
        CADxAPMExtension ext =  parentProject.getExtensions().getByType(CADxAPMExtension.class);
        Logger.debug( " CAExtension logInstrumentation " + ext.logInstrumentation );
        // This runs before every check, so the extension is set on the companion even when the
        // method later throws or returns early.
        CADxAPMPlugin.Companion.setExtension(ext);

        createLogFile(ext);

        String globalPlist = ext.plist;
        // The global plist is required even for variants that supply their own plist or are
        // disabled, because this check comes before the variant lookups.
        if(globalPlist == null)
        {
            Logger.printCritical("CA DX APM SDK is enabled, but no plist is specified. Please specify the plist " +
                    "value in the 'cadxapmsdk' block in build.gradle file");

            throw new Exception("CA DX APM SDK is enabled, but no plist is specified. Please specify the plist " +
                    "value in the 'cadxapmsdk' block in build.gradle file");
        }

        Logger.debug( "Global plist " + globalPlist );


        // A disabled variant leaves the assets folder untouched, and a variant with no matching
        // entry counts as enabled.
        if(!isVariantEnabled(variantName, ext)){
            Logger.printCritical("CA DX APM SDK is disabled for variant "+ variantName+", based on configuration ");
            return;
        }
        String variantPlist = getVariantPlist(variantName,ext);
        if(variantPlist != null) {
            Logger.debug("Using Variant plist "+variantPlist);
        }

	    //Use the variant plist, IF available, else fall back to global plist
        String plistToUse = variantPlist != null  ? variantPlist : globalPlist;


        String assetsPath = getAssetPath(ext);

        Logger.debug(" @ CAExtensionTask plist-path: "+plistToUse  +", assetPath: " + assetsPath);

        // A relative plist path resolves against the process working directory, not against the
        // project folder.
        File plistPath = new File(plistToUse);
        plistAbsolutePath = plistPath.getAbsolutePath();
        if(!plistPath.exists())
        {
            throw new Exception("CA DX APM SDK can not be configured. Provided plist file does not exists:" + plistToUse);
        }


        // The check runs on the whole path string, so 'conf/mycamdo.plist' passes while
        // 'camdo.plist.bak' fails.
        if(!plistToUse.endsWith("camdo.plist"))
        {
            throw new Exception("CA DX APM SDK can not be configured. Provided plist does not have a valid name. The file name should end with 'camdo.plist': '" + plistToUse + "'");
        }

        // The copy keeps the source file name, so it lands at <assets>/conf/<name>.
        File assetsPathToCopy = new File(assetsPath+"/conf/"+plistPath.getName());

        File assetsConfigFolder = new File(assetsPath+"/conf/");
        // The existing conf folder is emptied so that only the newly copied plist remains.
        // Deletion failures, including a failed listing, are swallowed, and the copy still goes
        // ahead.
        if(assetsConfigFolder.exists() && assetsConfigFolder.isDirectory()){
            File list[] = assetsConfigFolder.listFiles();
            try{
                for(File file : list){
                    file.delete();
                }
            }catch(Exception e){
                //Failed to delete some/all files in the directory. Ignore.
            }
        }else{
            try {
                Files.createDirectories(Paths.get(assetsConfigFolder.getAbsolutePath()));
            } catch (Exception e) {
                Logger.printCritical("CA DX APM SDK can not be configured. Error creating folder " +
                        ""+assetsConfigFolder.getAbsolutePath() +". Reason "+e);

                throw new Exception("CA DX APM SDK can not be configured.. Error creating folder " +
                        ""+assetsConfigFolder.getAbsolutePath() +". Reason "+e);
            }
        }
        try
        {
            // Copy failures are rethrown with both the source path and the destination path.
            FileUtils.copyFile(plistPath, assetsPathToCopy);
        }
        catch(Exception e)
        {
            throw new Exception("CA DX APM SDK can not be configured. Error copying plist file '" + plistAbsolutePath + "' to the assets folder: "
                    + " " + assetsPathToCopy.getAbsolutePath() +". Reason "+e);

        }
    }
    /**
     * Sets the logger's file path to <rootDir>/cadxapmsdk/logger.txt on every run. The file and
     * its parent folders are created only when logInstrumentation is on and the file is missing.
     * Errors are printed and ignored.
     */
    private void createLogFile(CADxAPMExtension ext) {
        String path = parentProject.getRootDir().getAbsolutePath() + File.separator + "cadxapmsdk" + File.separator +"logger.txt";
        try{
            File logFile = new File(path);
            if(ext.logInstrumentation && !logFile.exists()){
            logFile.getParentFile().mkdirs();
            logFile.createNewFile();            }
            Logger.debugFilePath = path;
        } catch (Exception e) {
            System.out.println("Error creating logfile"+path);
        }
    }
    /**
     * Returns the plist of the first entry whose name matches ignoring case, so 'Release' matches
     * an entry named 'release'. It returns null when no entry matches, or when the matching
     * entry's plist is null.
     */
    private String getVariantPlist(String currentVariant, CADxAPMExtension ext){
        Logger.debug("@getVariantPlist getting  plist for variant "+currentVariant);

        Iterator<VariantConfig> it = ext.variants.iterator();
        while(it.hasNext()){
            VariantConfig obj =  it.next();

            Logger.debug("checking variant "+obj.getName()+", plist "+obj.getPlist());
            if(currentVariant.equalsIgnoreCase(obj.getName())){
                return obj.getPlist();
            }
        }
        return null;
    }

    /**
     * The first case-insensitive name match decides the result, and no match returns true, so
     * unconfigured variants stay enabled.
     */
    private boolean isVariantEnabled(String currentVariant, CADxAPMExtension ext){
        Logger.debug("@isVariantEnabled getting  plist for variant "+currentVariant);

        Iterator<VariantConfig> it = ext.variants.iterator();
        while(it.hasNext()){
            VariantConfig obj =  it.next();

            Logger.debug("checking variant "+obj.getName()+", plist "+obj.getPlist());
            if(currentVariant.equalsIgnoreCase(obj.getName())){
                return obj.isEnabled();
            }
        }
        return true;
    }
    /**
     * An explicit assetsPath must already exist and is returned exactly as given. Otherwise the
     * 'assets' folder beside the main manifest is used, and it is created if missing.
     */
    private String getAssetPath(CADxAPMExtension ext)throws Exception{
        Logger.debug("getting main assets path");

        /* if asset path is provided, this is used. Else assets folder from main sourceset is used */
        if(ext.assetsPath != null)
        {
            if(new File(ext.assetsPath).exists()){
                return ext.assetsPath;
            }else throw new Exception("CA DX APM SDK can not be configured. Provided assets path doesnot exists");
        }
        // getByType throws when the project has no Android application extension, which stops the
        // task.
        AppExtension androidExt = parentProject.getExtensions().getByType(AppExtension.class);
        AndroidSourceSet mainSourceSet = androidExt.getSourceSets().getByName("main");
        if(mainSourceSet == null) {
            Logger.debug("Cant find the 'main' source set. ");
            throw new Exception("CA DX APM SDK can not be configured." +
                    "Can not find assets folder The project is missing the 'main' source set. Since the project uses a non standard structure, please specify the assets folder location in the 'cadxapm' block as 'assetpath' ");
        }

        // The assets folder comes from the manifest's parent directory, so
        // src/main/AndroidManifest.xml gives src/main/assets.
        String mainSourceFolder = mainSourceSet.getManifest().getSrcFile().getParent();
        Logger.debug(" mainSourceFolder : "+mainSourceFolder);
        File assetsFolder = new File(mainSourceFolder+"/assets");
        Logger.debug(" constructed assetsFolder path : "+assetsFolder.getAbsolutePath());
        if (!assetsFolder.exists()) {
            Logger.debug(" The project is missing the 'main/assets' folder. Creating one ");
            Files.createDirectories(Paths.get(assetsFolder.getAbsolutePath()));
        }
        return assetsFolder.getAbsolutePath();

    }
}

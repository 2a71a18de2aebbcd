/*
 * Command-line tool for a diagnostics home directory: main turns the arguments into a map, then
 * runs the actions that were asked for. It can create or verify a CRC32 checksum list, print heap
 * figures, zip a directory, validate menu XML, generate HTML docs from the menus, and scan files
 * for security patterns. The menu, config and filtered-tree file lists feed validation, doc
 * generation and the security scan. The three static check methods add alert lines to the shared
 * static securityViolations list, and checkSecurity prints that list after reading every file.
 * Checksum create or verify returns before any other action runs.
 */
package oracle.sysman.da.cli.utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipException;

import oracle.sysman.da.common.Constants;
import oracle.sysman.da.model.PropertiesManager;
import oracle.sysman.da.utils.DaCliMenuUtil;
import oracle.sysman.da.utils.FileUtils;
import oracle.sysman.da.utils.OsUtils;
import oracle.sysman.da.utils.StringUtils;
import oracle.sysman.da.utils.XmlUtils;
import oracle.sysman.da.utils.ZipUtils;

public class MenuUtils
    extends Constants
{
    /**
     * Folder the generated HTML pages go to; generateDocs creates it if it is missing.
     */
    private static String   DOCS_DIR          = DA_HOME + FS + "docs";
    private static String   XSL_PATH          = DA_HOME + FS + "menus" + FS + "menus.xsl";               // auto-generated docs XSL
    private static String   XSD_PATH          = DA_HOME + FS + "menus" + FS + "menus.xsd";               // Menu XSD
    /**
     * Alert lines collected across every file of one checkSecurity run; it is static so the static
     * check methods can add to it without an instance.
     */
    private static List<String> securityViolations = new ArrayList<String>();

    // Utility/qa XML files to ignore
    private static String[] excludedMenuFiles =
                                  {
                                      "da_collection_map.xml", "asr_error_collection_map.xml", "qa_menus.xml"
                                  };
    /**
     * Script names skipped by getExcl, together with excludedMenuFiles, matched only by exact file
     * name in any folder of the walk.
     */
    private static String[] excludedScriptFiles =
                                    {
                                        "da_shell_functions.sh", "testCode.sh", "update.sh", "update.cmd"
                                    };

    /**
     * Stores the PropertiesManager singleton in the inherited propertiesManager field, which
     * processChecksum reads for the output directory.
     */
    public MenuUtils()
    {
        propertiesManager = PropertiesManager.getInstance();
        Debug("-- Begin MenuUtils");
    }

    /**
     * list menu files
     * 
     * @param menuDir
     * @return
     * @throws Exception
     */
    List<String> listMenuFiles(String menuDir)
        throws Exception
    {
        List<String> menuNames = new ArrayList<String>();
        List<String> fullNames = new ArrayList<String>();

        // Set the directory are we running from DA_HOME
        if (StringUtils.isEmpty(menuDir))
        {
            // Main passes an empty string to get this default, the "menus" folder under DA_HOME.
            menuDir = DA_HOME + File.separator + "menus";
        }

        menuNames = FileUtils.listFilesWithinFolderByExt(new File(menuDir), false, ".xml");

        menuNames.removeAll(Arrays.asList(excludedMenuFiles));

        for (String name : menuNames)
        {
            // Canonical form resolves a relative menuDir such as "menus" against the working
            // directory, so later messages show full paths.
            fullNames.add(new File(menuDir + FS + name).getCanonicalPath());
        }

        Debug("Menu File List excluding certain files:" + fullNames);

        return fullNames;
    }

    /**
     * list config files
     * 
     * @return
     * @throws Exception
     */
    List<String> listConfigFiles()
        throws Exception
    {
        List<String> cfgNames = new ArrayList<String>();

        // Set the directory are we running from DA_HOME
        String cfgDir = DA_HOME + File.separator + "config";
        // The three extension scans are concatenated in this order (xml, ini, properties), and no
        // exclusion list is applied, unlike listMenuFiles.
        cfgNames.addAll(FileUtils.listFilesWithinFolderByExt(new File(cfgDir), true, ".xml"));
        cfgNames.addAll(FileUtils.listFilesWithinFolderByExt(new File(cfgDir), true, ".ini"));
        cfgNames.addAll(FileUtils.listFilesWithinFolderByExt(new File(cfgDir), true, ".properties"));

        return cfgNames;
    }

    /**
     * generate documentation
     * 
     * @param menuFiles
     */
    void generateDocs(List<String> menuFiles)
    {
        // Set the directory are we running from DA_HOME
        File d = new File(DOCS_DIR);

        // mkdir creates only the last folder, so DA_HOME must already exist; if it fails, nothing
        // more is printed and the loop still tries to write each page.
        if (!d.exists())
        {
            System.err.println("WARNING: \"docs\" Dir NOT FOUND. Creating directory: " + DOCS_DIR);

            if (d.mkdir())
            {
                System.out.println("SUCCESS: docs dir created");
            }
        }

        for (String xml : menuFiles)
        {
            String docFileOut = StringUtils.getLastPartOfPath(xml);
            // Only the extension changes, e.g. "host.xml" becomes "host.html".
            String docHtml = DOCS_DIR + File.separator + docFileOut.replaceAll("\\.xml$", ".html");
            System.out.println("PROCESSING: \n  " + xml + " with: " + XSL_PATH + " to: " + docHtml);
            // Each menu is run through the same XSL sheet, and a fresh XmlUtils is used per file.
            new XmlUtils().xsl(xml, XSL_PATH, docHtml);
        }

    }

    /** 
     * validate xml
     * 
     * @param menuFiles
     * @return
     * @throws Exception
     */
    StringBuilder validateMenuXml(List<String> menuFiles)
        throws Exception
    {
        StringBuilder vMsg = new StringBuilder();

        // The try wraps the whole loop, so one exception ends the run for the remaining files;
        // what was appended before it is kept and the error and usage text are added.
        try
        {
            for (String xml : menuFiles)
            {
                vMsg.append("\nValidating XML in File: " + xml + " with: " + XSD_PATH + "\n");
                vMsg.append("#########################################################################\n");
                boolean b = XmlUtils.validateXml(xml, XSD_PATH, false);
                vMsg.append("This is a valid DA Menu XML: " + b);

                if (!b)
                {
                    // When validation fails, the error text held in XmlUtils.validatedError is
                    // added to this file's report section.
                    vMsg.append("ALERT: Following Errors Found: \n" + XmlUtils.validatedError.toString());
                }
            }
        }
        catch (Exception pex)
        {
            vMsg.append("Error: Menu validation failed");
            vMsg.append(
                "    Usage:   da.sh validate file=<menu file> \n    Example:" + " da.sh " + "validate file=menus/host.xml");
        }

        return vMsg;
    }

    /**
     * checkSecurity
     *  
     * @param menuFiles
     * @throws Exception 
     */
    void checkSecurity(List<String> menuFiles)
        throws Exception
    {
        FileInputStream fstream;
        final String SUCCESS_MSG = "SUCCESS: No Security violations discovered.\n";
        // Emptying the shared list first means only this call's findings are printed below.
        securityViolations.clear();

        for (String f : menuFiles)
        {
            try
            {
                fstream = new FileInputStream(f); // Get the object of DataInputStream

                System.out.println("Security Checks of:" + f);

                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String strLine = "";
                int lnCount = 0;

                // Lines are numbered from 1, and every line goes through all three checks, so one
                // line can raise several alerts.
                while ((strLine = br.readLine()) != null)
                {
                    lnCount++;
                    // Check for internal servers
                    MenuUtils.checkForInternalServers(strLine, f, lnCount);
                    // Check for internal Email Addresses
                    MenuUtils.checkForEmailAddress(strLine, f, lnCount);
                    // Check for Weak Passwords
                    MenuUtils.checkForBadPassword(strLine, f, lnCount);
                }

                // Closing the outer stream also closes the FileInputStream under it; an exception
                // from any file is printed and the loop moves on to the next file.
                in.close();
            }
            catch (Exception e)
            {
                System.err.println("Error: " + e.getMessage());
            }
        }

        // securityViolations is cleared at each call, so only this check's findings are printed.
        if (securityViolations.size() > 0)
        {
            Iterator it = securityViolations.iterator();
            while (it.hasNext())
            {
                System.err.println((String)it.next());
            }
        }
        else
        {
            System.out.println(SUCCESS_MSG);
        }
    }

    /**
     * checkForInternalServers
     * 
     *  Checks for T1:
     *       : Servers in internal domains
     *   
     * @param line
     * @param sourceFileName
     * @param count
     */
    public static void checkForInternalServers(String line, String sourceFileName, int count)
    {
        // Check for an internal server name
        String servPattern = "\\b[a-zA-Z0-9]{1,999}\\b\\.(us.corp.example|in.corp.example|uk.corp.example)\\b";
        // The pattern is compiled again for every line scanned. Group 1 is the matched domain part
        // only, so "db01.us.corp.example" reports "us.corp.example" and not the host name.
        Pattern p = Pattern.compile(servPattern);
        Matcher m = p.matcher(line);

        while (m.find())
        {
            securityViolations.add(
                "\nSECURITY ALERT INTERNAL SERVER (T1):" + m.group(1) + " @line No:" + count + " : Found in file: " + sourceFileName);
        }
    }

    /**
     *  checkForEmailAddress
     *  
     * Check for T2:
     * 
     *  Look for email addresses
     * 
     * @param line
     * @param sourceFileName
     * @param count
     */
    public static void checkForEmailAddress(String line, String sourceFileName, int count)
    {
        final Pattern emailAddressPattern =
            Pattern.compile("([\\w\\-]([\\.\\w])+[\\w]+@([\\w\\-]+\\.)+[A-Za-z]{2,4})");
        Matcher m = emailAddressPattern.matcher(line);

        while (m.find())
        {
            securityViolations.add(
                "\nSECURITY ALERT INTERNAL EMAIL (T2):" + m.group(0) + " @line No:" + count + " : Found in file: " + sourceFileName);
        }
    }

    /**
     *  checkForBadPassword
     *  
     * Check for T3:
     * 
     *  Look for weak passwords, e.g. welcome, welcome1
     * 
     * @param line
     * @param sourceFileName
     * @param count
     */
    public static void checkForBadPassword(String line, String sourceFileName, int count)
    {
        String pattern = "welcome|welcome1";
        // Only the exact-case phrase "Welcome to " is removed before the case-insensitive match,
        // so greeting text in that form is not flagged, but "welcome to" in lower case still is.
        line = line.replace("Welcome to ", "");
        Pattern normalPassPattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        // The "welcome" alternative is tried first, so a line containing "welcome1" reports the
        // match "welcome".
        Matcher m = normalPassPattern.matcher(line);

        while (m.find())
        {
            securityViolations.add(
                "\nSECURITY ALERT EMAIL (T3):" + m.group(0) + " @line No:" + count + " : Found in file: " + sourceFileName);
        }
    }

    /**
     * processChecksum 
     * 
     * Create or Verify checksum.
     * 
     * @param args
     */
    private void processChecksum(String[] args)
    {
        // Default checksum list path, relative to the working directory; -f followed by a path
        // replaces it.
        String distFile = "config/checksum.csv";
        String distModule = "*";
        int verifyF = 0;
        boolean verD = false;
        StringBuilder buff = new StringBuilder();
        int createF = 0;

        for (int i = 0; i < args.length; i++)
        {
            // Prefix tests mean "-create" counts as -c and "-verify" as -v. Help prints the usage
            // text and also skips the argument that follows it.
            if (args[i].startsWith("-?") || args[i].startsWith("-h") || args[i].startsWith("-help"))
            {
                System.out.println("Usage: -c[reate_checksum] [-file config/checksum.csv]");
                System.out.println("       -v[erify] [-file /path.xyz]");
                i++;
            }
            else if (args[i].startsWith("-c"))
            {
                createF = 1;
            }
            else if (args[i].startsWith("-m"))
            {
                // -m and -f take the next argument as their value, which the ++i consumes so the
                // loop does not test it as a flag.
                distModule = args[++i];
            }
            else if (args[i].startsWith("-d"))
            {
                verD = true;
            }
            else if (args[i].startsWith("-f"))
            {
                distFile = args[++i];
            }
            else if (args[i].startsWith("-v"))
            {
                verifyF = 1;
            }
        }

        // When both -c and -v are given, only creation runs.
        if (createF != 0)
        {
            String base = DA_HOME;
            String oDir = "";

            try
            {
                // The output directory is made canonical so it can be compared with DA_HOME as a
                // text prefix below.
                oDir = (new File(propertiesManager.getOutputDirectory())).getCanonicalPath();
            }
            catch (IOException ex2)
            {
                System.err.println("Error: " + ex2.getMessage());
                System.out.println("ERROR: Problem creating checksum file: " + distFile);
                System.out.println("ERROR: Problem to retrieve the DA_OUTPUT directory.");
            }

            String oDirLess = "";

            // Fix return list to get rid of outputDir base directory
            if (isWindows)
            {
                // On Windows, backslashes are turned into "/" in both paths before DA_HOME is
                // removed. For example, base "C:\da" and output "C:\da\output" give oDirLess
                // "/output".
                base = base.replaceAll("\\\\", "/");
                oDirLess = oDir.replaceAll("\\\\", "/").replace(base, "");
            }
            else
            {
                oDirLess = oDir.replace(base, "");
            }

            String csum = "";
            // Get the file list of all files under DA_HOME dir
            ArrayList<String> files = OsUtils.getFileList(base, distModule, true, true, true, true);

            //  make csv list
            for (int i = 0; i < files.size(); i++)
            {
                String inputFile = "";

                if (isWindows)
                {
                    // base was already normalised above, so this strips the home prefix:
                    // "C:\da\menus\host.xml" becomes "/menus/host.xml".
                    inputFile = files.get(i).replaceAll("\\\\", "/").replace(base.replaceAll("\\\\", "/"), "");
                }
                else
                {
                    inputFile = files.get(i).replace(base, "");
                }

                // Skips names that start with the output-folder prefix, end with the checksum file
                // path, or end with "properties" (any name with that ending, not only the
                // extension).
                if ((inputFile.startsWith(oDirLess)) || inputFile.endsWith(distFile) || inputFile.endsWith("properties"))
                {
                    // Skip files under $DA_OUTPUT, the checksum file and properties files
                }
                else
                {
                    // getFileCheckSum returns -1 for a file it cannot read.
                    long cs = getFileCheckSum(files.get(i));
                    csum = Long.toString(cs);
                    // Each row is "crc, relative path"; verification rebuilds rows in this exact
                    // form so that they can be compared as whole strings.
                    buff.append(csum + ", " + inputFile + "\n");
                }
            }

            try
            {
                OsUtils.writeFile(distFile, buff.toString());
                System.out.println("Successfully created checksum file: " + distFile);
            }
            catch (IOException ex1)
            {
                System.err.println("Error: " + ex1.getMessage());
                System.out.println("ERROR: Problem creating checksum file: " + distFile);
                System.out.println("INFO: Be sure it is not a write permissions issue to directory. ");
            }
        }
        else if (verifyF != 0)
        {
            // Go through the CSV file determining the CSUM and filename
            List<String> onFile = new ArrayList();

            try
            {
                onFile = OsUtils.readFileLines(distFile, false);
            }
            catch (Exception ioex)
            {
                System.err.println("Error: " + ioex.getMessage());
                System.out.println("ERROR: Problem reading checksum file: " + distFile);
                // Without the stored list there is nothing to compare against, so verification
                // stops here.
                return;
            }

            List<String> sysFile = new ArrayList();
            // Get the file list of all files under DA_HOME dir
            ArrayList<String> files = OsUtils.getFileList(DA_HOME, distModule, true, true, true, true);

            //  make csv list
            for (int i = 0; i < files.size(); i++)
            {
                // The checksum is computed before the skip test below, so files that are then
                // excluded are also read.
                long cs = getFileCheckSum(files.get(i));
                String csum = Long.toString(cs);
                String inputFile = "";

                if (isWindows)
                {
                    inputFile = files.get(i).replaceAll("\\\\", "/").replace(DA_HOME.replaceAll("\\\\", "/"), "");
                }
                else
                {
                    inputFile = files.get(i).replace(DA_HOME, "");
                }

                if (inputFile.endsWith(distFile) || inputFile.endsWith("properties"))
                {
                    // Skip the checksum file and properties files
                }
                else
                {
                    // File checksum, filename from current DA_HOME dir 
                    sysFile.add(csum + ", " + inputFile);
                }
            }

            compareChecksums(onFile, sysFile, verD);
        }
    }

    /** 
     * Compare onFile and SysFile
     * 
     * @param onFile
     * @param sysFile
     * @param verD
     */
    private void compareChecksums(List onFile, List sysFile, boolean verD)
    {
        int fNotMatch = 0;
        if (verD)
        {
            System.out.println("\nOriginal Checksum file listing:");
            System.out.println("##############################################################");
            // Sorting changes both caller lists in place, and it happens only in the detailed -d
            // mode.
            Collections.sort(onFile);
            printList(onFile);
            System.out.println("\nCurrent Checksum file listing:");
            Collections.sort(sysFile);
            printList(sysFile);
        }

        // The count is taken before removeAll shrinks the stored list.
        int fileCount = onFile.size();
        // What remains are stored rows with no identical current row, meaning a missing file or a
        // changed CRC. For example, stored {"1, /a", "2, /b"} against current {"1, /a", "3, /b"}
        // leaves "2, /b", and the count shown is 2.
        onFile.removeAll(sysFile);

        if ((onFile != null) && (onFile.size() > 0))
        {
            System.out.println("WARNING: The following DA files are missing or did not match the original distribution: ");
            printList(onFile);
            System.out.println("\n- Files to be verified from the original distribution: ( Count: " + fileCount + " ) ");
            System.out.println("- Files in the current DA_HOME compared: ( Count: " + sysFile.size() + " ) ");
            System.out.println("- Using checksum file from config/checksum.csv ");
        }
        else
        {
            System.out.println("OK:Current DA files checksums match original distribution. ( Count: " + fileCount + " ) ");
        }
    }

    /** 
     * Print array list with index
     * 
     * @param li
     */
    private static void printList(List li)
    {
        // Entries are numbered from 0, so a list of one item prints " 0] ...".
        int hiArr = (li.size() - 1);

        for (int i = 0; i <= hiArr; i++)
        {
            System.out.println(" " + i + "] " + li.get(i));
        }
    }

    /**
     * getFileCheckSum  
     * 
     * Check for T4: DA File Tampering
     * 
     * Check to ensure files from distribution have NOT been tampered with using csv checksums
     * distributed with the distrib.
     * 
     * @param filen file name 
     */
    public long getFileCheckSum(String filen)
    {
        long checksum = 0;
        BufferedInputStream bis = null;
        try
        {
            // compute the checksum for a file
            CRC32 crc32 = new CRC32();

            // use a checked input stream
            FileInputStream fis = new FileInputStream(new File(filen));
            // The CheckedInputStream updates the CRC as bytes pass through it, so draining the
            // buffered stream on top of it computes the checksum of the whole file.
            CheckedInputStream cis = new CheckedInputStream(fis, crc32);

            // open buffered input stream
            bis = new BufferedInputStream(cis);

            // discard data
            while (bis.read() != -1);

            // get checksum
            checksum = cis.getChecksum().getValue();
        }
        catch (IOException ex)
        {
            System.err.println("ERROR: Cannot read file: " + filen);
            checksum = -1;
        }
        finally
        {
            // close the input stream
            try
            {
                if (bis != null)
                {
                    // Closing the outermost stream closes the whole chain; errors on close are
                    // ignored because the checksum is already known.
                    bis.close();
                }
            }
            catch (IOException ex)
            {
            }
        }

        // A missing or unreadable file gives -1, which no CRC has.
        return (checksum);
    }

    /**
     * Prints heap figures in whole megabytes. Used memory is total minus free, and integer
     * division truncates, so 1.5 MB shows as 1.
     */
    public static void TestMemory()
    {
        int mb = 1024*1024; // 1,048,576 bytes

        //Getting the runtime reference from system
        Runtime runtime = Runtime.getRuntime();

        System.out.println("##### Heap utilization statistics [MB] #####");

        //Print used memory
        System.out.println("Used Memory:"+(runtime.totalMemory() - runtime.freeMemory())/mb);

        //Print free memory
        System.out.println("Free Memory:"+runtime.freeMemory()/mb);

        //Print total available memory
        System.out.println("Total Memory:"+runtime.totalMemory()/mb);

        //Print Maximum available memory
        System.out.println("Max Memory:"+runtime.maxMemory()/mb);
    }

    /**
     * zipDebugDir - zip up directory
     * 
     * Zip up the passed directory and files under that directory
     * 
     * @param dirName
     * @param zipName
     * @param addBase - add the Base DIR
     * @throws IOException
     * @throws ZipException
     */
    public static void zipDebugDir(String dirName, String zipName, boolean addBase) throws IOException, ZipException
    {
        ZipUtils zipup = new ZipUtils();
        if (addBase)
        {
            // When addBase is true, a trailing separator is appended to the directory before it is
            // passed to ZipUtils together with the flag.
            zipup.ZipDirectory(dirName+FS, zipName, true);
        }
        else
        {
            zipup.ZipDirectory(dirName, zipName, false);
        }
    }

    /**
     * Rejects any entry whose name ends with one of the comma-separated suffixes. With "log,.tmp",
     * "a.log", "x.tmp" and also "catalog" are rejected. A null or empty list accepts everything,
     * and suffixes are used untrimmed.
     */
    public static class ExclSuffixesFilter
        implements FileFilter
    {
        private final String[] suffixes;

        public ExclSuffixesFilter(String exts)
        {
            this.suffixes = StringUtils.isEmptyOrNull(exts) ? new String[0] : exts.split(",");
        }

        @Override
        public boolean accept(File pathname)
        {
            String name = pathname.getName();

            for (int i = 0; i < suffixes.length; i++)
            {
                if (name.endsWith(suffixes[i]))
                {
                    return false;
                }
            }

            return true;
        }

    }

    /**
     * Recursive call to add all files with extensions but exl dirs to a list
     */
    public final List<String> getExcl(File dirIn, FileFilter dirFilter, String excludeDirs)
    {
        Debug("Start getExcl(" + dirIn.getName() + ",<filter>," + excludeDirs + ")");

        String[] excludedDirs = StringUtils.isEmptyOrNull(excludeDirs) ? new String[0] : excludeDirs.split(",");

        Map<String, String> exclDirsMap = new HashMap<String, String>();

        for (int i = 0; i < excludedDirs.length; i++)
        {
            exclDirsMap.put(excludedDirs[i], "1");
        }

        // The name exclusions are rebuilt on every recursive call from the two static arrays.
        Map<String, String> excludeFiles = new HashMap<String, String>();

        for (int i = 0; i < excludedMenuFiles.length; i++)
        {
            excludeFiles.put(excludedMenuFiles[i], "1");
        }

        for (int i = 0; i < excludedScriptFiles.length; i++)
        {
            excludeFiles.put(excludedScriptFiles[i], "1");
        }

        List<String> files = new ArrayList<String>();

        if ((dirIn != null) && dirIn.isDirectory())
        {
            // Subfolders are visited before this folder's own files are added, so deeper files
            // come first in the result.
            for (File d : dirIn.listFiles(FileUtils.TypeFilter.DIR))
            {
                if (!exclDirsMap.containsKey(d.getName()))
                {
                    files.addAll(getExcl(d, dirFilter, excludeDirs));
                }

            }

            for (File f : Arrays.asList(dirIn.listFiles(dirFilter)))
            {
                // isFile drops directories that the suffix filter let through, and exact-name
                // matches against the excluded menu and script names are skipped.
                if (!excludeFiles.containsKey(f.getName()) && f.isFile())
                {
                    files.add(f.getAbsolutePath());
                }
            }
        }

        Debug("getExcl returns : " + files);

        return files;
    }

    public static void main(String args[])
        throws Exception
    {
        MenuUtils mu = new MenuUtils();
        List files = null;

        // These preset argument sets replace the real arguments only when testMenus is set to true
        // below.
        String [] v1 = {"-g","file=menus\\core_admin.xml"};
        String [] v2 = {"-s", "file=menus\\core_admin.xml"};
        String [] v3 = {"-s"};
        String [] v4 = {"-m"};       

        String [] v5 = {"-v", "file=menus\\qa_menus.xml"};
        String [] v6 = {"-v", "dir=menus"};
        String [] v7 = {"-vd", "file=menus\\oracle_database.xml"};        
        String [] v8 = {"-vd", "dir=menus"};
        String [] v9 = {"-vd", "file=menus\\qa_menus.xml"};
        String [] v10 = {"-v", "-vm", "-vc", "file=menus\\host.xml"};
        String [] v11 = {"-vm", "file=menus\\host.xml"};
        String [] v12 = {"-v", "-vm", "-vc", "file=menus\\oracle_database.xml"};
        
        // Test of menu generation/validation/security
        boolean testMenus = false;
        if (testMenus)
        {
          args = v12;              
        }

        Map<String, String> m = StringUtils.makeArgsHashmap(args);
        mu.Debug("args in: " + Arrays.toString(args));

        // With no arguments, or when the argument map comes out empty, the usage text is printed
        // instead of running anything.
        if ((args.length < 1) || m.isEmpty() || m.containsKey("help") || m.containsKey("?"))
        {
            System.err.println("Diagnostic Assistance Menu Utils \n\n" + "Usage: java MenuUtils [-?|-help] -v -vc -vm -g -a file=|dir=\n" +
                               "         -v|validate Validate Menu file for xml errors  \n" +
                               "        -vm|validate Validate Menu menu content for errors  \n" +
                               "        -vc|validate Validate Menu command content for errors  \n" + "         -g Generate Menu Docs \n" +
                               "         -s Perform Security Checks \n" + "         file= Da Menu File \n" +
                               "         dir= Director containg Da Menu Files \n" + "\n Other Non-required Options: \n" +
                               "         -?|-help - this programs help\n" +
                               "\n Note when using -v -vm or -vc, one or all can be done at the same time.\n\n" +
                               "Examples:\n" + "  java MenuUtils -v|validate file=/menus/file.xml\n" +
                               "  java MenuUtils -vm file=/menus/file.xml\n" + "  java MenuUtils -v -vc -vm file=/menus/file.xml\n" +
                               "  java MenuUtils -g file=/menus/file.xml" + "\n  java MenuUtils -verify]" +
                               " {-f bin/checksum.csv - default}  java DaSystemCli -help");

            return;
        }

        // Process a csum file create/verify function    
        if (m.containsKey("verify"))
        {
            mu.processChecksum(args);

            return;
        }
        else if (m.containsKey("create"))
        {
            // Create the checksum file
            mu.processChecksum(args);

            return;
        }

        // Test memory, will only occur with -m 
        if (m.containsKey("m"))
        {
          TestMemory();
        }

        // Zip Up dir
        if (m.containsKey("z"))
        {
            String excl = m.get("excludeBaseDirPath");
            boolean excludeBaseDir = false;
            // A missing excludeBaseDirPath, or a value containing "true", sets the flag, which is
            // passed to zipDebugDir as its addBase argument.
            if (StringUtils.isEmpty(excl) || excl.contains("true"))
            {
                excludeBaseDir=true;
            }
            String dir = m.get("dir");
            System.out.println("dir=" + dir);
            try
            {
                zipDebugDir(dir, m.get("zipfile"),excludeBaseDir);
            }
            catch (IOException e)
            {
                System.err.println("ERROR: Error zipping up :"+dir);
            }
        }

        // Builds the shared file list used by validation and doc generation; when none of these
        // flags is given, files stays null.
        if (m.containsKey("v") || m.containsKey("g") || m.containsKey("validate") || m.containsKey("vc") || m.containsKey("vm"))
        {

            String f = m.get("file");
            String dirr = m.get("dir");

            // With neither file= nor dir=, the core menus are used.
            if (StringUtils.notEmpty(f))
            {
                // Files that cannot be read are reported but stay in the list, so later steps
                // still try to open them.
                files = StringUtils.makeStringToList(f);

                for (Iterator it = files.iterator(); it.hasNext();)
                {
                    String sit = (String)it.next();
                    File fi = new File(sit);

                    if (fi.canRead() == false)
                    {
                        System.err.println("ERROR: Error reading file:" + fi.getName());
                    }
                }
            }
            else if (StringUtils.notEmpty(dirr))
            {
                // TEST to determine if this is a dir
                if ((new File(dirr)).isDirectory())
                {
                    files = mu.listMenuFiles(dirr);
                }
                else
                {
                    // TODO: Should correct this - if the user intends an actual file which does not exist then they get menus
                    System.out.println("INFO: Invalid Menu directory provided! Defaulting to core menus.");
                    files = mu.listMenuFiles("");
                }
            }
            else
            {
                System.out.println("INFO: Menu file(s) not provided! Defaulting to core menus.");
                files = mu.listMenuFiles("");
            }
        }

        // Each of v, vm and vc runs its own report, and rpt is replaced by each one in turn; the
        // key "validate" enters this block, but only "v" runs the XML check.
        if (m.containsKey("v") || m.containsKey("validate") || m.containsKey("vc") || m.containsKey("vm"))
        {
            StringBuilder rpt = new StringBuilder();

            if (m.containsKey("v"))
            {
                rpt = mu.validateMenuXml(files);
                System.out.println("XML REPORT: " + rpt.toString() + "\n");
            }
            if (m.containsKey("vm"))
            {
                DaCliMenuUtil dmu = new DaCliMenuUtil();
                rpt = dmu.validateMenuData(files);
                System.out.println("MENU REPORT: " + rpt.toString());
            }

            if (m.containsKey("vc"))
            {
                DaCliMenuUtil dmu = new DaCliMenuUtil();
                rpt = dmu.validateCommandData(files);
                System.out.println("COMMAND REPORT: " + rpt.toString());
            }

        }

        if (m.containsKey("g"))
        {
            mu.generateDocs(files);
        }

        // The security scan builds its own list. With file=, the config files are added; with a
        // valid dir=, the filtered tree walk is used and no config files are added; otherwise it
        // uses the core menus plus the config files.
        if (m.containsKey("s"))
        {
            List<String> allFiles = new ArrayList();
            String f = m.get("file");
            String dirr = m.get("dir");
            String excDirs = m.get("excldir"); 
            String excExtn = m.get("exclext");
            // A single file
            if (StringUtils.notEmpty(f))
            {

                allFiles = StringUtils.makeStringToList(f);

                for (Iterator it = allFiles.iterator(); it.hasNext();)
                {
                    String sit = (String)it.next();
                    File fi = new File(sit);

                    if (fi.canRead() == false)
                    {
                        System.err.println("ERROR: Error reading file:" + fi.getName());
                    }
                }

                allFiles.addAll(mu.listConfigFiles());
            }
            else if (StringUtils.notEmpty(dirr))
            {
                // TEST to determine if this is a dir
                File d1=new File(dirr);
                if (d1.isDirectory())
                {                      
                    // excldir names whole folders to skip, and exclext gives the name suffixes
                    // that the filter rejects.
                    allFiles = mu.getExcl(d1,new ExclSuffixesFilter(excExtn),excDirs);
                }
                else
                {
                    System.out.println("INFO: Invalid Menu directory provided! Defaulting to core menus.");
                    allFiles = mu.listMenuFiles("");
                    allFiles.addAll(mu.listConfigFiles());
                }
            }
            else
            {
                System.out.println("INFO: Menu file(s) not provided! Defaulting to core menus.");
                allFiles = mu.listMenuFiles("");
                allFiles.addAll(mu.listConfigFiles());
            }

            mu.checkSecurity(allFiles);
        }

    }
}

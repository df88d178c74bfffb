/*
 * Command-line setup step that parses path options with JSAP and then edits a Maximo install in a
 * fixed order. It deletes two Kotlin jars, adds missing servlet and servlet-mapping entries to the
 * UI web.xml, and merges a bundled ignore list into the Rules Manager properties. After checking
 * that the libraries path is a directory, it deletes any informer-support jars. Each step reads
 * and writes its own files with no shared state. Any exception stops the remaining steps, but
 * files already written by earlier steps stay changed.
 */
package com.vallezo.maximo.tools;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Switch;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.jaxen.SimpleNamespaceContext;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;

/**
 * Helper application to ensure that the Maximo UI Application web.xml has the necessary informer servlets registered,
 * that the Rules Manager ignore list contains the Informer objects and that outdated libraries are removed.
 */

public class InformerEnvSetup {

    /**
     * Main entry point.
     *
     * @param args Command line arguments.
     */
    public static void main(String[] args) {

        //Creates the Java Simple Argument Parser object
        JSAP jsap = new JSAP();

        // Every option is optional and has a default relative path, so the default is resolved
        // against the process working directory whenever the flag is omitted.
        FlaggedOption argWebXMLPath = new FlaggedOption("webxmlpath").setStringParser(JSAP.STRING_PARSER)
                .setDefault("./../../applications/maximo/maximouiweb/webmodule/WEB-INF/web.xml")
                .setRequired(false).setShortFlag('x').setLongFlag("xmlpath");
        argWebXMLPath.setHelp("The path to the Maximo UI web.xml.");

        FlaggedOption argMeawebXMLPath = new FlaggedOption("meawebxmlpath").setStringParser(JSAP.STRING_PARSER)
                .setDefault("./../../applications/maximo/meaweb/webmodule/WEB-INF/web.xml")
                .setRequired(false).setShortFlag('m').setLongFlag("meaweb");
        argMeawebXMLPath.setHelp("The path to the Maximo MEA Web web.xml.");

        FlaggedOption argPropertiesPath = new FlaggedOption("propertypath").setStringParser(JSAP.STRING_PARSER)
                .setDefault("./../../applications/maximo/properties/maximo.properties")
                .setRequired(false).setShortFlag('p').setLongFlag("proppath");
        argPropertiesPath.setHelp("The path to the Maximo properties.");

        FlaggedOption argLibsPath = new FlaggedOption("libspath").setStringParser(JSAP.STRING_PARSER)
            .setDefault("./../../applications/maximo/lib/")
            .setRequired(false).setShortFlag('l').setLongFlag("libspath");
        argLibsPath.setHelp("The path to the primary Maximo libraries directory.");

        FlaggedOption argRMPropPath = new FlaggedOption("rmproppath").setStringParser(JSAP.STRING_PARSER)
            .setDefault("./../../applications/trm/RulesManager/RulesManager.properties")
            .setRequired(false).setShortFlag('r').setLongFlag("rmproppath");
        argRMPropPath.setHelp("The path to the Rules Manager properties.");

        //Constructs the help switch
        Switch argHelpSwitch = new Switch("help").setLongFlag("help").setShortFlag('h');
        argHelpSwitch.setHelp("Print this help information.");

        try {
            //Registers the new arguments for the Java Simple Argument Parser
            jsap.registerParameter(argWebXMLPath);
            jsap.registerParameter(argMeawebXMLPath);
            jsap.registerParameter(argPropertiesPath);
            jsap.registerParameter(argLibsPath);
            jsap.registerParameter(argRMPropPath);
            jsap.registerParameter(argHelpSwitch);

            // Parsing does not throw on bad input; errors are collected in the result and checked
            // just below.
            JSAPResult config = jsap.parse(args);

            // Help is checked before parse success, so -h prints usage even alongside invalid
            // flags, and it exits with status 1 rather than 0.
            if (config.getBoolean("help")) {
                System.out.println(jsap.getHelp());
                System.exit(1);
            }
            if (!config.success()) {
                // Only the first parse error is reported; the catch below prints it along with the
                // usage text and exits with status 1.
                throw new IllegalArgumentException(String.valueOf(config.getErrorMessageIterator().next()));
            }

            InformerEnvSetup ies = new InformerEnvSetup();
            // Runs before the libraries directory is validated below; an invalid path here only
            // produces per-jar messages, because removeOldLibraries catches its own IO errors.
            ies.removeOldLibraries(config.getString("libspath"));
            ies.updateMaximoUIWeb(config.getString("webxmlpath"));
            ies.updateRulesManagerIgnoreObjects(config.getString("rmproppath"));

            String libsPath = config.getString("libspath");
            File libsDir = new File(libsPath);
            // This check guards only phaseOutSupportCron, which needs a real directory to list.
            if (!(libsDir.exists() && libsDir.isDirectory())) {
                throw new IllegalArgumentException("Maximo libraries file path is invalid: " + libsDir);
            }
            ies.phaseOutSupportCron(libsDir);
        } catch (Exception e) {
            System.err.println("ERROR: " + e.getMessage());
            e.printStackTrace(System.err);
            System.out.println(jsap.getHelp());
            System.exit(1);
        }
    }

    /**
     * Updates the web.xml with Informer-specific servlet references.
     *
     * @param webXMLPath The full path to the web.xml.
     * @throws Exception Thrown for IO, parsing or XPath errors.
     */
    public void updateMaximoUIWeb(String webXMLPath) throws Exception {
        // With the default set in main this is non-null there, but direct callers can pass null to
        // skip the web.xml update entirely.
        if (webXMLPath == null) {
            System.out.println("Cannot register the Informer servlet because a path to the Maximo UI Application web.xml was not provided.");
            return;
        }

        System.out.println("Updating the web.xml at " + webXMLPath);

        //First we register the NotifyExport servlet.
        SAXBuilder builder = new SAXBuilder();
        // The file is parsed once per servlet pass, and each pass that changes something rewrites
        // the whole file.
        Document doc = builder.build(new File(webXMLPath));
        JDOMXPath xpath = new JDOMXPath("//ns:servlet[ns:servlet-name='NotifyExport']");
        HashMap<String, String> map = new HashMap<>();
        // web.xml elements usually sit in a default namespace, so the XPath needs a prefix bound
        // to the root's namespace URI to match them.
        map.put("ns", doc.getRootElement().getNamespaceURI());
        xpath.setNamespaceContext(new SimpleNamespaceContext(map));
        // True when no servlet element named NotifyExport exists; the servlet and its mapping are
        // checked separately so that a half-registered file gets only the missing part.
        boolean needsServlet = xpath.selectNodes(doc).size() < 1;

        xpath = new JDOMXPath("//ns:servlet-mapping[ns:servlet-name='NotifyExport']");
        map = new HashMap<>();
        map.put("ns", doc.getRootElement().getNamespaceURI());
        xpath.setNamespaceContext(new SimpleNamespaceContext(map));
        boolean needsServletMap = xpath.selectNodes(doc).size() < 1;
        // The file is left untouched, and not rewritten, when both entries already exist.
        if (!needsServlet && !needsServletMap) {
            System.out.println("The Informer servlet was found to be already registered, skipping registration.");
        } else {
            //Determine where to add the elements in the XML to make a valid XML configuration file.
            final List<?> content = doc.getRootElement().getContent();
            // i counts every content node of the root, including whitespace text and comments,
            // because addContent indexes into that same list.
            int i = 0;
            int servletIndex = 0;
            int servletMappingIndex = 0;
            for (Object object : content) {
                i++;
                if (!(object instanceof Element)) {
                    continue;
                }
                Element child = (Element) object;
                if (child.getName().equalsIgnoreCase("servlet") && servletIndex == 0) {
                    // Stores the position of the first servlet element, so a new servlet is
                    // inserted in front of it. For content [text, servlet, text, servlet-mapping],
                    // i is 2 here and servletIndex becomes 1.
                    servletIndex = i - 1;
                } else if (child.getName().equalsIgnoreCase("servlet-mapping") && servletMappingIndex == 0) {
                    // Stores the position just after the first servlet-mapping and stops scanning.
                    // In the example above, servletMappingIndex becomes 4. If no such element is
                    // found, the index stays 0 and the insert goes to the start of the root.
                    servletMappingIndex = i;
                    break;
                }
            }

            if (needsServlet) {
                System.out.println("Registering Informer servlet.");
                Element servlet = new Element("servlet", doc.getRootElement().getNamespaceURI());
                servlet.addContent(new Element("description", doc.getRootElement().getNamespaceURI())
                        .setText("Informer Servlet"));
                servlet.addContent(new Element("servlet-name", doc.getRootElement().getNamespaceURI())
                        .setText("NotifyExport"));
                servlet.addContent(new Element("servlet-class", doc.getRootElement().getNamespaceURI())
                        .setText("com.vallezo.maximo.webclient.servlet.NotifyServlet"));
                // The servlet is inserted first, which shifts later nodes by one. For [servlet,
                // mapping], the indexes are 0 and 2; after this insert the mapping goes to 2,
                // which lands it between the old servlet and the old mapping, so all servlets
                // still precede all mappings.
                doc.getRootElement().addContent(servletIndex, servlet);
            }

            if (needsServletMap) {
                System.out.println("Registering Informer servlet mapping.");
                Element servletMapping = new Element("servlet-mapping", doc.getRootElement().getNamespaceURI());
                servletMapping.addContent(new Element("servlet-name", doc.getRootElement().getNamespaceURI())
                        .setText("NotifyExport"));
                servletMapping.addContent(new Element("url-pattern", doc.getRootElement().getNamespaceURI())
                        .setText("/notifyexport/*"));
                doc.getRootElement().addContent(servletMappingIndex, servletMapping);
            }

            // Pretty format rewrites the whole document, so the original whitespace and
            // indentation of web.xml are not preserved.
            XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
            // Truncates and overwrites the file in place; if output fails midway, the web.xml is
            // left partially written.
            try (FileOutputStream os = new FileOutputStream(webXMLPath)) {
                out.output(doc, os);
            }
            System.out.println("Successfully registered the Informer servlet.");
        }


        //Now we register the application deployment servlet
        builder = new SAXBuilder();
        // Re-reads the file so this pass sees any NotifyExport entries just written, and computes
        // its insert positions against the current content.
        doc = builder.build(new File(webXMLPath));
        xpath = new JDOMXPath("//ns:servlet[ns:servlet-name='NotifyAppDeploy']");
        map = new HashMap<>();
        map.put("ns", doc.getRootElement().getNamespaceURI());
        xpath.setNamespaceContext(new SimpleNamespaceContext(map));
        // Same separate checks as the first pass, here for NotifyAppDeploy.
        needsServlet = xpath.selectNodes(doc).size() < 1;
        xpath = new JDOMXPath("//ns:servlet-mapping[ns:servlet-name='NotifyAppDeploy']");
        map = new HashMap<>();
        map.put("ns", doc.getRootElement().getNamespaceURI());
        xpath.setNamespaceContext(new SimpleNamespaceContext(map));
        needsServletMap = xpath.selectNodes(doc).size() < 1;
        if (!needsServlet && !needsServletMap) {
            System.out.println("The Informer app deployment servlet was found to be already registered, skipping registration.");
            // Returning here skips the write, so a fully registered file is not reformatted.
            return;
        }

        //Determine where to add the elements in the XML to make a valid XML configuration file.
        final List<?> content = doc.getRootElement().getContent();
        int i = 0;
        int servletIndex = 0;
        int servletMappingIndex = 0;
        // Same position scan as in the first pass, repeated on the re-read document.
        for (Object object : content) {
            i++;
            if (!(object instanceof Element)) {
                continue;
            }
            Element child = (Element) object;
            if (child.getName().equalsIgnoreCase("servlet") && servletIndex == 0) {
                servletIndex = i - 1;
            } else if (child.getName().equalsIgnoreCase("servlet-mapping") && servletMappingIndex == 0) {
                servletMappingIndex = i;
                break;
            }
        }

        if (needsServlet) {
            System.out.println("Registering Informer app deployment servlet.");
            Element servlet = new Element("servlet", doc.getRootElement().getNamespaceURI());
            servlet.addContent(new Element("description", doc.getRootElement().getNamespaceURI())
                    .setText("Informer Application Deployment Servlet"));
            servlet.addContent(new Element("servlet-name", doc.getRootElement().getNamespaceURI())
                    .setText("NotifyAppDeploy"));
            servlet.addContent(new Element("servlet-class", doc.getRootElement().getNamespaceURI())
                    .setText("com.vallezo.maximo.webclient.servlet.AppDeployServlet"));
            // Inserted before the first existing servlet, which may now be the NotifyExport
            // servlet added by the first pass.
            doc.getRootElement().addContent(servletIndex, servlet);
        }

        if (needsServletMap) {
            System.out.println("Registering Informer application deployment servlet mapping.");
            Element servletMapping = new Element("servlet-mapping", doc.getRootElement().getNamespaceURI());
            servletMapping.addContent(new Element("servlet-name", doc.getRootElement().getNamespaceURI())
                    .setText("NotifyAppDeploy"));
            servletMapping.addContent(new Element("url-pattern", doc.getRootElement().getNamespaceURI())
                    .setText("/informer/apps/*"));
            doc.getRootElement().addContent(servletMappingIndex, servletMapping);
        }

        // Rewrites the file with pretty formatting, as the first pass does.
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        try (FileOutputStream os = new FileOutputStream(webXMLPath)) {
            out.output(doc, os);
        }
        System.out.println("Successfully registered the Informer application deployment servlet.");
    }

    /**
     * Removes any informer-support jar from the libs folder if one exists.
     * @param libsDir The lib's dir, not null.
     * @throws IOException Thrown if the folder cannot be listed or a jar cannot be deleted.
     */
    public void phaseOutSupportCron(@NotNull File libsDir) throws IOException {

        boolean supportLibsDeleted = false;
        // listFiles returns null when the path is not a directory or cannot be read, which is
        // turned into an IOException here.
        File[] dirContents = libsDir.listFiles();
        if (dirContents == null) {
            throw new IOException("Contents of library folder " + libsDir + " could not be enumerated");
        }
        for (File libFile : dirContents) {
            String name = libFile.getName();
            // Matches any versioned name such as informer-support followed by any suffix ending in
            // .jar; the prefix and suffix are both case-sensitive.
            if (name.startsWith("informer-support") && name.endsWith(".jar")) {
                boolean deleteSuccessful = libFile.delete();
                if (!deleteSuccessful) {
                    // The first failed delete aborts the loop, and jars deleted before it stay
                    // deleted.
                    throw new IOException("Deletion of " + libFile + "failed");
                } else {
                    supportLibsDeleted = true;
                    System.out.println("Deleted " + libFile);
                }
            }
        }
        // This is only reported, not treated as an error, so a clean directory passes.
        if (!supportLibsDeleted) {
            System.out.println("No instance of a support library was found in the libraries folder. No action is necessary.");
        }
    }

    /**
     * Updates the Rules Manager properties with Informer objects.
     *
     * @param rmProp RulesManager.properties file path
     * @throws IOException Thrown for IO errors.
     */
    public void updateRulesManagerIgnoreObjects(String rmProp) throws IOException, ConfigurationException {

        // Null or missing paths are treated as "nothing to do" and return without an exception, so
        // main continues to the next step.
        if (rmProp == null) {
            System.out.println("Cannot update the Rules Manager ignore objects because a path to the " +
                "RulesManager.properties was not provided.");
            return;
        }

        File rmPropFile = new File(rmProp);
        if (!rmPropFile.exists()) {
            System.out.println("No Rules Manager property file found at " + rmPropFile +
                " ; object ignore list will not be updated.");
            return;
        }

        System.out.println("Updating the " + rmProp);

        PropertiesConfiguration envSetupProps = new PropertiesConfiguration();
        // The entries to add come from a properties resource bundled on the classpath, not from
        // the command line.
        envSetupProps.load(InformerEnvSetup.class.getClassLoader().getResource(
            "com/vallezo/maximo/tools/InformerEnvSetup.properties"));

        // list of informer objects to add to the RM ignore list
        @SuppressWarnings("unchecked")
        List<String> informerObjects = envSetupProps.getList("rm.objects.ignored");

        PropertiesConfiguration rmConfig = new PropertiesConfiguration();
        // The layout object keeps the file's comments, blank lines and key order, so saving
        // through it changes only the edited key.
        PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout(rmConfig);
        try (FileInputStream file = new FileInputStream(rmPropFile)) {
            // Both the read here and the FileWriter below use the platform default charset.
            try (InputStreamReader reader = new InputStreamReader(file)) {
                layout.load(reader);
            }
        }

        String ignoredKey = "rm.objects.ignored";
        @SuppressWarnings("unchecked")
        ArrayList<String> ignoredObjects = new ArrayList<>(rmConfig.getList(ignoredKey));

        // Appends only missing entries and keeps the existing order. For existing [A, B] and
        // bundled [B, C], the result is [A, B, C], and duplicates already in the file are kept.
        for (String informerObject : informerObjects) {
            if (!ignoredObjects.contains(informerObject)) {
                ignoredObjects.add(informerObject);
            }
        }

        // Replaces the whole value of the key with the merged list; the layout then writes it out
        // in place of the old value.
        rmConfig.setProperty(ignoredKey, ignoredObjects);
        // The false flag truncates the file rather than appending to it, so the saved layout
        // becomes the entire file.
        try (FileWriter writer = new FileWriter(rmPropFile, false)) {
            layout.save(writer);
        }

        System.out.println("Successfully added Informer objects to Rules Manager ignored objects list.");
    }

    /**
     * Remove old Kotlin libraries.
     *
     * @param libDirectory Maximo lib directory path
     */
    public void removeOldLibraries(String libDirectory) {

        // Only these two exact file names are removed; other Kotlin jars in the directory are left
        // alone.
        String[] filesToRemove = new String[] {"kotlin-stdlib.jar", "kotlin-stdlib-common.jar"};

        for (String jar : filesToRemove) {

            Path jarFile = Paths.get(libDirectory, jar);
            try {
                // Returns false, rather than throwing, when the jar is absent, so a missing file
                // is reported as skipped.
                if (Files.deleteIfExists(jarFile)) {
                    System.out.println("Removed old library " + jar + ".");
                } else {
                    System.out.println("The library " + jar + " does not exist.  Skipping.");
                }
            } catch (IOException e) {
                // IO errors are printed and swallowed per jar, so the other jar and the later
                // steps in main still run.
                System.out.println("Error removing library " + jar + ". " + e.getMessage());
            }
        }
    }
}

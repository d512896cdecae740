package com.vmware.dbcc.output.builder;

import com.vmware.dbcc.core.DatabaseCheckerInstance;
import com.vmware.dbcc.exception.DBCCException;
import com.vmware.dbcc.util.Constants;
import com.vmware.dbcc.util.ExtractResourcesFromJar;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.Version;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class provides locate and render Freemarker template(s) in HTML output format
 */
public class HTMLBuilder {

   private String              m_path;   // Freemarker template path
   private String              m_name;   // Freemarker template name
   private Map<String, Object> m_data;   // Freemarker template data
   private Template            m_template;
   private File                m_outPath;

   // Logger
   private static final Logger logger    = Logger.getLogger(HTMLBuilder.class);

   public void setTemplatePath(String p_path) {
      this.m_path = p_path;
   }

   public String getTemplatePath() {
      return this.m_path;
   }

   public void setTemplateName(String p_name) {
      this.m_name = p_name;
   }

   public String getTemplateName() {
      return this.m_name;
   }

   public void setTemplateData(Map<String, Object> p_data) {
      this.m_data = p_data;
   }

   /**
    * Get the data required by the template in the html files
    * 
    * @return data
    */
   public Map<String, Object> getTemplatedData() {
      return this.m_data;
   }

   public File getOutputPath() {
      return this.m_outPath;
   }

   public void setOutPath(File p_oPath) {
      this.m_outPath = p_oPath;
   }

   public HTMLBuilder() {
   }

   /**
    * Setup order matters: the output directory and template must be ready before process() writes
    * blank.html. Any failure, IOException included, surfaces as DBCCException.
    */
   public HTMLBuilder(String p_path, String p_name, String p_oPath) throws IOException, DBCCException {
      try {
         this.setTemplatePath(p_path);
         this.setTemplateName(p_name);

         File oPath = new File(p_oPath);
         // An existing directory is reused. A false result from mkdirs means the directory could
         // not be created.
         if (!oPath.exists()) {
            if (!oPath.mkdirs()) {
               throw new IOException("Failed to create ouput directory");
            }
         }
         this.setOutPath(oPath);
         this.configureTemplate();
         // Copy CSS, JS and font files
         this.copyReqFiles(oPath);
         logger.info("HTML output directory" + oPath);

         // Set minimal data to display the basic empty html page
         Map<String, Object> tempdata = new HashMap<String, Object>();
         // getInstance() may open the database connections on first use, so initialize() must have
         // run before this builder is created.
         tempdata.put("dbhost", DatabaseCheckerInstance.getInstance().getHost());
         tempdata.put("dbtype", DatabaseCheckerInstance.getInstance().getDbType());
         tempdata.put("dbuser", DatabaseCheckerInstance.getInstance().getUser());
         tempdata.put("operation", "Please execute the selected option from the DBCC");
         tempdata.put("results", new HashMap<String, Object>());
         // The page is rendered through the main template with an empty results map and a
         // placeholder operation text.
         this.process("blank.html", tempdata);
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during creation of HTML builder instance", e);
      }
   }

   /**
    * Configure the freemarker template
    * 
    * @throws DBCCException
    */
   public void configureTemplate() throws DBCCException {
      try {
         // configure freemarker
         Configuration cfg = new Configuration(new Version(Constants.DBCC_HTML_TEMPLATE_VERSION));
         // set the template path and the encoding
         cfg.setClassForTemplateLoading(HTMLBuilder.class, this.getTemplatePath());
         cfg.setDefaultEncoding(Constants.DBCC_HTML_TEMPLATE_ENCODING);
         // get the template
         if (logger.isDebugEnabled()) {
            logger.debug("HTML template name: " + this.getTemplateName());
         }
         // The template loads once here, and every process() call reuses it.
         this.m_template = cfg.getTemplate(this.getTemplateName());
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during configuration of template", e);
      }
   }

   /**
    * Copy all CSS, JS and font files
    * 
    * @throws DBCCException
    */
   private void copyReqFiles(File p_outfile) throws DBCCException {
      try {
         // Copy all js file
         File jsDir = new File (p_outfile + "/js");
         jsDir.mkdirs();
         ExtractResourcesFromJar.extractResources(HTMLBuilder.class, Constants.DBCC_HTML_JS_PATH, jsDir);
         // Copy all css file
         File cssDir = new File (p_outfile + "/css");
         cssDir.mkdirs();
         ExtractResourcesFromJar.extractResources(HTMLBuilder.class, Constants.DBCC_HTML_CSS_PATH, cssDir);
         // Copy all fonts
         File fontdir = new File (p_outfile + "/fonts");
         fontdir.mkdirs();
         ExtractResourcesFromJar.extractResources(HTMLBuilder.class, Constants.DBCC_HTML_FONT_PATH, fontdir);
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during copying files", e);
      }
   }

   /**
    * Generates the HTML out from template data
    * 
    * @param p_filename
    * @param p_data
    * @throws IOException
    * @throws DBCCException 
    */
   public void process(String p_filename, Map<String, Object> p_data) throws IOException, DBCCException {
      try {
         // FileWriter truncates any existing file of this name and encodes with the platform
         // default charset.
         File outfile = new File(this.getOutputPath() + File.separator + p_filename);
         logger.info("HTML output file name " + outfile.toString());
         // try-with-resources closes the file even when template processing throws.
         try (Writer fileWriter = new FileWriter(outfile)) {
            this.m_template.process(p_data, fileWriter);
         }
      }catch (IOException ex) {
         // An I/O failure stays an IOException. Template errors become DBCCException.
         throw new IOException(ex);
      } catch (Exception e) {
         throw new DBCCException("Exception occurred during processing template data", e);
      }
   }
}

/*
 * Acts as a Xerces grammar pool that keeps parsed XML Schema grammars, and the CLX validators
 * their annotations point to, keyed by canonical schema file. When Xerces hands over new grammars
 * through cacheGrammars, the pool records the hrefs found inside clx-file elements of each
 * schema's annotations, and keeps the grammar itself only if it lies under a base resources
 * location while unlocked. retrieveGrammar serves later parses from that cache, and
 * getClxValidators turns the recorded hrefs into validators.
 */
package cern.fesa.control.validation.internal;

import cern.fesa.control.resource.ResourceLocator;
import cern.fesa.model.exception.FesaException;
import cern.fesa.model.version.Version;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.apache.xerces.impl.xs.XSElementDecl;
import org.apache.xerces.xni.grammars.Grammar;
import org.apache.xerces.xni.grammars.XMLGrammarDescription;
import org.apache.xerces.xni.grammars.XMLGrammarPool;
import org.apache.xerces.xni.grammars.XSGrammar;
import org.apache.xerces.xs.XSAnnotation;
import org.apache.xerces.xs.XSConstants;
import org.apache.xerces.xs.XSModel;
import org.apache.xerces.xs.XSNamedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xdv.clx.base.ClxValidator;
import org.xdv.clx.base.ClxValidatorFactory;
import org.xdv.clx.builder.ClxBuilderException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Custom grammar pool for FESA grammar caching.
 * 
 */

public class FesaGrammarPool implements XMLGrammarPool {
   /**
    * INNER CLASS Custom SAX handler to find CLX paths in well-formed documents.
    */
   private class ClxPathsFinder extends DefaultHandler {
      /**
       * Matched case-insensitively against the qualified name to open and close the region whose
       * elements supply hrefs.
       */
      private static final String CLX_FILE_ELEMENT_NAME = "clx-file";

      private List<String> clxPaths;
      private boolean isClxFile;

      /**
       * Default constructor.
       */
      public ClxPathsFinder() {
         this.clxPaths = new ArrayList<String>();
         this.isClxFile = false;
      }

      @Override
      public void startElement(final String uri, final String localName, final String qName, final Attributes attributes)
            throws SAXException {
         if (qName.equalsIgnoreCase(CLX_FILE_ELEMENT_NAME)) {
            this.isClxFile = true;
         } else {
            if (this.isClxFile) {
               String href = attributes.getValue("href");
               if (href != null) {
                  this.clxPaths.add(href);
               }
            }
         }
      }

      @Override
      public void endElement(final String uri, final String localName, final String qName) throws SAXException {
         if (qName.equalsIgnoreCase(CLX_FILE_ELEMENT_NAME)) {
            this.isClxFile = false;
         }
      }

      /**
       * @return the clxPaths
       */
      public List<String> getClxPaths() {
         return this.clxPaths;
      }
   }

   private static final Logger LOGGER = LoggerFactory.getLogger(FesaGrammarPool.class);

   private static FesaGrammarPool instance = null;

   private ClxValidatorFactory factory = new ClxValidatorFactory();

   /**
    * When true, cacheGrammars and getClxValidators add nothing to the caches; entries already
    * cached are still served.
    */
   private boolean isLocked = false;

   // Map which holds CLX paths for a given grammar
   private Map<File, List<String>> clxReferences = new HashMap<File, List<String>>();

   /**
    * Keyed by the file ResourceLocator resolves, so grammars referencing the same file share one
    * validator.
    */
   private Map<File, ClxValidator> cachedClxValidators = new HashMap<File, ClxValidator>();
   /**
    * Holds the grammars retrieveGrammar can hand back.
    */
   private Map<File, XSGrammar> cachedGrammars = new HashMap<File, XSGrammar>();

   /**
    * Default constructor.
    */
   private FesaGrammarPool() {
   }

   /**
    * Returns the unique instance of this singleton.
    * 
    * @return the instance
    */
   public static FesaGrammarPool getInstance() {
      if (instance == null) {
         instance = new FesaGrammarPool();
      }
      return instance;
   }

   /**
    * Parses the grammar annotations and returns a list of associated CLX file paths.
    * 
    * @param grammar
    *           the grammar to search the clx paths in
    * @return a list of CLX paths
    */
   private final List<String> findClxValidatorReferences(final XSGrammar grammar) {
      List<String> clxPaths = new ArrayList<String>();
      XSModel xsm = grammar.toXSModel();

      // Only global element declarations that carry an annotation are scanned; each annotation is
      // replayed as SAX events into a fresh finder, and the hrefs of all of them are joined in
      // iteration order, duplicates kept.
      XSNamedMap elements = xsm.getComponents(XSConstants.ELEMENT_DECLARATION);
      for (int i = 0; i < elements.getLength(); i++) {
         XSElementDecl element = (XSElementDecl) elements.item(i);
         XSAnnotation annotation = element.getAnnotation();
         if (annotation != null) {
            ClxPathsFinder clxPathsFinder = new ClxPathsFinder();
            annotation.writeAnnotation(clxPathsFinder, XSAnnotation.SAX_CONTENTHANDLER);
            clxPaths.addAll(clxPathsFinder.getClxPaths());
         }
      }
      return clxPaths;
   }

   @Override
   public void cacheGrammars(final String grammarType, final Grammar[] grammars) {
      // Grammars of any other type, such as DTDs, are neither cached nor scanned.
      if (grammarType.equals(XMLConstants.W3C_XML_SCHEMA_NS_URI)) {
         for (Grammar g : grammars) {
            try {
               XSGrammar xsg = (XSGrammar) g;

               // The system id is read as a URL and reduced to a canonical file so different
               // spellings of one path share a key; a malformed URL or failing canonicalization is
               // logged and only that grammar is skipped.
               URL schemaUrl = new URL(g.getGrammarDescription().getExpandedSystemId());
               File schemaFile = new File(schemaUrl.getFile()).getCanonicalFile();

               // CLX references are recorded even when the grammar ends up not cached, because of
               // the lock or its location, so getClxValidators still works for it.
               if (!this.cachedGrammars.containsKey(schemaFile)) {
                  // Retrieve CLX paths for this grammar
                  this.clxReferences.put(schemaFile, findClxValidatorReferences(xsg));

                  for (String prefix : ResourceLocator.getInstance().getBaseResourcesLocationList()) {
                     File f = new File(prefix);
                     // A schema qualifies if its path starts with the canonical parent of a base
                     // location: for a base location /r/xml, anything under /r qualifies.
                     // Path.startsWith compares whole name elements, so /r2/a.xsd does not match
                     // /r.
                     if (!this.isLocked && schemaFile.toPath().startsWith(f.getParentFile().getCanonicalPath())) {
                        LOGGER.debug("Caching grammar {}", schemaFile);
                        this.cachedGrammars.put(schemaFile, xsg);
                        break;
                     }
                  }
               }
            }
            catch (IOException e) {
               LOGGER.error("Error while caching grammar: {}", e.getMessage());
            }
         }
      }
   }

   @Override
   public Grammar retrieveGrammar(final XMLGrammarDescription desc) {
      // A null result, from a null description, a cache miss or a bad system id, tells the parser
      // the pool has no grammar for it.
      Grammar grammar = null;

      if (desc != null) {
         try {
            URL schemaUrl = new URL(desc.getExpandedSystemId());
            File schemaFile = new File(schemaUrl.getFile()).getCanonicalFile();
            grammar = this.cachedGrammars.get(schemaFile);
         }
         catch (IOException e) {
            LOGGER.debug("Error while retrieving grammar: {}", e.getMessage());
         }
      }
      return grammar;
   }

   @Override
   public Grammar[] retrieveInitialGrammarSet(final String grammarType) {
      // No grammars are preloaded; the pool fills only through cacheGrammars.
      return new Grammar[0];
   }

   /**
    * Locks the grammar pool.
    */
   public void lockPool() {
      this.isLocked = true;
   }

   /**
    * Unlocks the grammar pool.
    */
   public void unlockPool() {
      this.isLocked = false;
   }

   /**
    * Clears all cached data.
    */
   public void clear() {
      this.cachedGrammars.clear();
      this.cachedClxValidators.clear();
      this.clxReferences.clear();
   }

   /**
    * Returns the list of CLX validators for a given grammar.
    * 
    * @param xsdFile
    *           the XSD grammar file
    * @param fesaVersion
    *           the FESA version
    * @return the list of CLX validators associated with the grammar
    * @throws IOException
    *            when an I/O error occurs
    */
   public final List<ClxValidator> getClxValidators(final File xsdFile, final Version fesaVersion) throws IOException {
      // Returns an empty list when the schema never passed through cacheGrammars or its
      // annotations held no CLX hrefs; the file is canonicalized to match the keys set there.
      List<ClxValidator> cv = new ArrayList<ClxValidator>();

      List<String> clxPaths = this.clxReferences.get(xsdFile.getCanonicalFile());
      if (clxPaths != null) {
         for (String path : clxPaths) {

            try {
               // Each href is resolved through ResourceLocator with the given version, and the
               // resolved file, not the href, is the cache key.
               File clxFile = ResourceLocator.getInstance().getModelResource(path, fesaVersion,
                     ResourceLocator.ResourceType.XML);

               ClxValidator clxValidator = null;
               if (this.cachedClxValidators.containsKey(clxFile)) {
                  clxValidator = this.cachedClxValidators.get(clxFile);
               } else {
                  LOGGER.debug("Caching clx validator {}", clxFile);
                  clxValidator = this.factory.createValidator(clxFile);
                  // While locked, a validator is built on every call and not kept.
                  if (!this.isLocked) {
                     this.cachedClxValidators.put(clxFile, clxValidator);
                  }
               }

               cv.add(clxValidator);
            }
            catch (FesaException | ClxBuilderException e) {
               LOGGER.error("Error while caching grammar: {}", e.getMessage());
            }
         }
      }
      return cv;
   }
}

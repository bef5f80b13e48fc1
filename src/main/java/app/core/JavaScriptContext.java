package app.core;

import com.brinetia.mobileclient.appmain.AppMain;
import com.obsavio.android.container.RootView;
import com.obsavio.android.core.WireNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.drawing.FileStore;
import app.nodes.WireException;
import app.util2.Logger;
import app.wire.WireFragment;

import util.ServiceRegistry;

import app.cache.StorageLocation;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;

/*
 * This carries the context of the functions file and provides methods for 
 * loading scripts, evaluating expressions and managing the underlying JavaScript
 * engine.
 */
public class JavaScriptContext {

   private static String functionsFile = "functions.html";
   /**
    * Created when the class loads, so its Rhino context is entered on that thread.
    */
   private static final JavaScriptContext instance = new JavaScriptContext();

   private final Context rhino;
   private final Scriptable scope;


   public JavaScriptContext() {
      rhino = Context.enter();
      rhino.setLanguageVersion(Context.VERSION_1_8);
      // Level -1 makes Rhino interpret scripts instead of generating bytecode, which Android
      // cannot load.
      rhino.setOptimizationLevel(-1);
      scope = rhino.initStandardObjects();
   }


   public static String getFunctionsFile() { return functionsFile; }
   public static JavaScriptContext getInstance() { return instance; }

   public static void setFunctionsFile(String fileName) {
      functionsFile = fileName;
   }


   /* package */ void loadScriptFile(String fileName) throws WireException {
      Reader javaScriptReader;
      FileInputStream fis = null;

      // I/O errors and EcmaError are wrapped in WireException. Other Rhino runtime exceptions
      // propagate unchanged.
      try {
         fis = new FileInputStream(
               FileStore.getFullPath(AppMain.controller, fileName, StorageLocation.REPOSITORY));
         javaScriptReader = new InputStreamReader(fis);

         rhino.evaluateReader(scope, javaScriptReader, fileName, 1, null);
      } catch (IOException ioex) {
         String message =
            String.format("Error reading javascript file %s: %s.", fileName, ioex.getMessage());
         throw new WireException(message, ioex);
      } catch (EcmaError ex) {
         String message = String.format(
               "Error parsing javascript file %s (%d:%d): %s.", 
               fileName, ex.lineNumber(), ex.columnNumber(), ex.getErrorMessage());
         throw new WireException(message, ex);
      } finally {
         if (fis != null) {
            try {
               fis.close();
            } catch (IOException ignored) {
            }
         }
      }
   }


   /**
    * This method parses the {@link #functionsFile} for {@code <script>} tags. The tags are
    * processed both for the {@code src} property and for in-line script. When encountered,
    * the referenced or literal scripts are loaded into the local {@code Scriptable} object,
    * {@link #scope}. After processing the specified functions file, the 
    * {@link WireNode} {@code root} is passed to the {@link RootView} {@code container} for 
    * processing.
    * 
    * @param root
    * @param container
    */
   public void loadFunctions(WireNode root, RootView container) throws WireException {
      // Doubled separators from joining the path are collapsed to one.
      String path = FileStore.getFullPath(AppMain.controller, functionsFile, StorageLocation.REPOSITORY).replace("//", "/");

      ServiceRegistry.logger.logError(3, "Trying to load Functions File -----" + path, null);

      StringBuilder fileText = new StringBuilder();
      InputStream fin = null;
      if (path != null) {
         try {
            // A missing file leaves fin null. Nothing is loaded, but the container is still
            // processed below.
            if (new File(path).exists()) {
               fin = new FileInputStream(path);
            }
         } catch (IOException e) {
            ServiceRegistry.logger.logError(1, "Couldn't open functions file at path .  This is a programmer issue.", e);
         }
      } else {
         try {
            fin = ApplicationContext.getContext().getResources().getAssets().open(functionsFile);
         } catch (IOException e) {
            Logger.errorWithThrowable("JavaScriptContext", e, "Couldn't find functions.html.");
         }
      }

      if (fin == null ) {
         ServiceRegistry.logger.logError(1, "functions file stream is null", null);
      }
      else {
         BufferedReader bufferedFunctionsReader = new BufferedReader(new InputStreamReader(fin));
         try {
            String line;
            while ((line = bufferedFunctionsReader.readLine()) != null) {
               fileText.append(line).append("\n");
            }
            bufferedFunctionsReader.close();
         } catch (IOException e) {
            ServiceRegistry.logger.logError(1, "Couldn't read functions file.", e);
            fileText.setLength(0);
         }

         String text = fileText.toString();
         // Group 2 is the src value and group 3 the inline body. DOTALL lets bodies span lines,
         // and the reluctant quantifiers end each match at the first closing tag.
         Pattern pattern = Pattern.compile(
               "<script.*?(src=\\\"([^\\\"]*?)\\\".*?)??>(.*?)</script>", Pattern.DOTALL);
         for (Matcher matcher = pattern.matcher(text); matcher.find(); ) {
            String scriptFileName = matcher.group(2);
            String scriptText = matcher.group(3);

            try {
               // A tag with a src attribute loads only that file, and any inline body it holds is
               // ignored.
               if (scriptFileName != null && !scriptFileName.trim().isEmpty()) {
                  loadScriptFile(scriptFileName);
               } else if (scriptText != null && scriptText.trim() != null) {
                  evaluateScript(scriptText);
               }
            } catch (WireException wex) {
               Logger.errorFormatWithThrowable("JavaScriptContext", wex, "Error parsing functions.html file: %s", wex.getMessage());
               ((WireFragment) WireFragment.getCurrentFragment()).showWireError(wex);
            }

            // Cutting one character past the match start drops that tag's '<', so it cannot match
            // again. Each pass copies the remaining text.
            text = text.substring(matcher.start(0) + 1);

            // drop the matched tag's opening '<' and search the remaining text again
            matcher = pattern.matcher(text);
         }
      }

      // Runs even when the functions file was missing or its scripts failed.
      try {
         container.processNode(root);
      } catch (WireException wfex) {
         Logger.error("JavaScriptContext", wfex.getMessage());
      }
   }


   /* package */ void evaluateScript(String javaScript) throws WireException {
      Reader strReader = new StringReader(javaScript);
      try {
         rhino.evaluateReader(scope, strReader, "string", 1, null);
      } catch (Exception e) {
         String message = String.format("JavaScript error: %s.", e.getMessage());
         throw new WireException(message, e);
      }
   }


   /**
    * Evaluates the expression in a child scope of {@link #scope}.
    * @param expression
    * @return the result as a string, or an empty string if evaluation failed
    */
   public String evaluateExpression(String expression) throws WireException {
      // Paired with the Context.exit() in the finally block.
      Context rhino = Context.enter();
      
      // creating a child scope gives us a fresh scope that has a parent from which it can access
      // globally defined object and functions. Without this we would pollute the global scope which 
      // could make it behave unexpectedly in the future.
      Scriptable subscope = this.rhino.newObject(scope);
      // Names not found in the child scope resolve through the global scope.
      subscope.setPrototype(scope);
      // Returned unchanged when evaluation fails.
      String evaluatedResult = "";

      try {
         rhino.setOptimizationLevel(-1); // run in interpreted mode
         Object result = rhino.evaluateString(subscope, expression, "<cmd>", 1, null);

         if (result instanceof Double) {
            // if this double is a whole number then we truncate the ".0"
            if (((Double) result) % 1 == 0) {
               evaluatedResult = ((Double) result).longValue() + "";
            } else {
               evaluatedResult = result.toString();
            }
         } else {
            evaluatedResult = result.toString();
         }

      } catch (EvaluatorException e) {
         Logger.warnFormat("JavaScriptContext", 
               "Error evaluating Javascript expression: %s.\nExpression: %s", e.getMessage(), expression);
         Logger.warn("JavaScriptContext", e.getScriptStackTrace());
      } catch (EcmaError e) {
         Logger.warnFormat("JavaScriptContext", 
               "Error evaluating Javascript expression: %s.\nExpression: %s", e.getErrorMessage(), expression);
         Logger.warn("JavaScriptContext", e.getScriptStackTrace());
      } catch (Exception e) {
         Logger.warnFormatWithThrowable("JavaScriptContext", e,
            "Error evaluating Javascript expression: %s.\nExpression: %s", e.getMessage(), expression);
      } finally {
         Context.exit();
      }

      return evaluatedResult;
   }
}

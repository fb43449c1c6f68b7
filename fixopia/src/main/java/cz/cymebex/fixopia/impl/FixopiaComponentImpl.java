/*
 * Builds error, assert and debug reports as a list of named arguments, renders them as HTML or
 * XML, and hands them to a transporter. A static initializer loads addons through ServiceLoader,
 * registers transporter classes by simple name from service files, merges the settings files, and
 * creates the primary and optional fallback transporter named in the settings. Each report path
 * creates a FixopiaArgs, fills it in prepareErrorMap with technical data, project and version info
 * and addon output, then passes it to the protected sendErrorMail, which tries the fallback when
 * the primary throws. Settings, transporters, addons and project name live in static fields shared
 * by every instance.
 */
package cz.cymebex.fixopia.impl;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import cz.cymebex.fixopia.Attachment;
import cz.cymebex.fixopia.FixopiaAddon;
import cz.cymebex.fixopia.FixopiaArg;
import cz.cymebex.fixopia.FixopiaArgs;
import cz.cymebex.fixopia.FixopiaComponent;
import cz.cymebex.fixopia.FixopiaIdentifier;
import cz.cymebex.fixopia.FixopiaTransporter;
import cz.cymebex.fixopia.Fixopiable;
import cz.cymebex.svninfo.SVNInfo;
import cz.cymebex.svninfo.VersionInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.ServiceLoader;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * FixopiaComponent se stara o zpracovani chyboveho hlaseni do XML a odeslani pres transporter.
 */
public class FixopiaComponentImpl implements FixopiaComponent {

  // Message
  public static final String NAME_MESSAGE_SYMBOL = "messageSymbol";

  // projekt
  public static final String NAME_FIXOPIA_VERSION = "fixopiaVersion";
  public static final String NAME_PROJECT_VERSION = "projectVersion";
  public static final String NAME_PROJECT = "project";

  // jmeno tech.promenych
  public static final String NAME_EXCEPTION = "exception";
  /**
   * NAME_MESSAGE, NAME_EXCEPTION and NAME_CALL_STACK also serve as HTML anchor ids: toHtml writes
   * each arg name as the id of its header cell, and the quick-navigation links point at these
   * names.
   */
  public static final String NAME_CALL_STACK = "callStack";
  /**
   * Jmena pro nektere technicke argumenty.
   */
  public static final String NAME_MESSAGE = "message";
  public static final String NAME_EXCEPTION_TYPE = "exception_type";
  public static final String NAME_USER_DESCRIPTION = "userDescription";

  /**
   * Arg name under which prepareErrorMap stores the reporter's e-mail address when one is given.
   */
  public static final String FIXOPIA_EMAIL = "email";

  /**
   * The static block logs through this field, so it must stay declared above that block; static
   * initializers run in textual order.
   */
  static final transient Log LOG = LogFactory.getLog(FixopiaComponentImpl.class.getName());

  // proprties

  public static final String FIXOPIA_FROM = "fixopia.from";

  /**
   * Read once in the static block into the project field; setProjectName replaces that value
   * later.
   */
  public static final String FIXOPIA_PROJECT = "fixopia.project";

  /**
   * Lowest-priority source of the project version: getProjectVersion uses it only when no version
   * was set explicitly and SVNInfo returns nothing.
   */
  public static final String FIXOPIA_PROJECT_VERSION = "fixopia.project.version";

  public static final String FIXOPIA_TO_PREFIX = "fixopia.to_prefix";

  public static final String FIXOPIA_TO_SUFFIX = "fixopia.to_suffix";

  /**
   * When prepareErrorMap runs with the technical check, technical args stay visible only if this
   * is "true" in any letter case; a missing key or any other value hides them.
   */
  public static final String FIXOPIA_SHOW_TECHNICAL = "fixopia.show_technical";

  public static final String FIXOPIA_DEVELOPER_MODE = "fixopia.developer_mode";

  /**
   * Must hold the simple class name of a transporter listed in a service file; when it is missing,
   * class initialization fails.
   */
  public static final String FIXOPIA_TRANSPORTER = "fixopia.transporter";
  /**
   * Optional; a missing or blank value leaves the fallback transporter null.
   */
  public static final String FIXOPIA_TRANSPORTER_FALL = "fixopia.transporter.fall";
  public static final String FIXOPIA_TRANSPORTER_URL = "fixopia.transporter.url";
  public static final String FIXOPIA_FILE_DIRECTORY = "fixopia.file.directory";
  public static final String FIXOPIA_HTTP_PROXY_HOST = "fixopia.http.proxy.host";
  public static final String FIXOPIA_HTTP_PROXY_PORT = "fixopia.http.proxy.port";
  public static final String FIXOPIA_HTTP_PROXY_USER = "fixopia.http.proxy.user";
  public static final String FIXOPIA_HTTP_PROXY_PASSWORD = "fixopia.http.proxy.password";
  /**
   * Comma-separated fully qualified class names whose values toXML writes through toString;
   * entries are not trimmed, so names must follow the commas without spaces.
   */
  public static final String FIXOPIA_DONT_MARSHAL_CLASSES = "fixopia.dont_marshal_classes";
  /**
   * Only the exact value "false" switches XML off, after which toXML returns null.
   */
  public static final String FIXOPIA_CREATE_XML = "fixopia.create_xml";

  /**
   * Installation name sent with each report; getInstallationName falls back to the project name
   * when it is absent.
   */
  public static final String FIXOPIA_INSTALLATION = "fixopia.installation";

  /**
   * Resources are merged in the order default, main, local, then the file named by the fixopia.cfg
   * system property; a key from a later source replaces the same key from an earlier one.
   */
  public static final String PROPERTIES_FILENAME = "/fixopia.properties";

  public static final String PROPERTIES_LOCAL_FILENAME = "/fixopia-local.properties";

  public static final String PROPERTIES_DEFAULT_FILENAME = "/fixopia-default.properties";

  /**
   * Name of a JVM system property, not a settings key; its value is a file-system path to an extra
   * settings file read last.
   */
  public static final String FIXOPIA_CFG_FILE = "fixopia.cfg";

  /** verze fixopia - obal */
  public static final String VERSION = "1.2";

  /**
   * Filled once from ServiceLoader in the static block; prepareErrorMap runs the addons in this
   * order.
   */
  private static final Collection<FixopiaAddon> ADDONS = new Vector<FixopiaAddon>();

  /**
   * Maps a transporter's simple class name to its class; getTransporter looks names up here.
   */
  private static final Map<String, Class<FixopiaTransporter>> TRANSPORTERS = new HashMap<String, Class<FixopiaTransporter>>();

  /**
   * Assigned only in the static block, so registering another class under the same name later does
   * not replace the instance in use.
   */
  private static FixopiaTransporter transporter = null;

  /**
   * Stays null unless fixopia.transporter.fall names a registered transporter.
   */
  private static FixopiaTransporter fallTransporter = null;

  /**
   * Pokud je true tak se data automaticky odesilaji.
   */
  private final Boolean autoSend = true;

  /**
   * Initialized above the static block so the set exists before the block adds the configured
   * class names.
   */
  static HashSet<String> dontMarshalClasses = new HashSet<String>();

  /**
   * Stays true unless the settings contain fixopia.create_xml with exactly "false".
   */
  static boolean createXml = true;

  static {
    // Addons are loaded before anything else, so the list is complete before any report is
    // prepared.
    readAddons();
    // Transporter classes must be registered before the configured names are looked up below.
    readTransporters();
    // Loads and caches the merged settings; the calls that follow in this block read the cached
    // object.
    getStaticProperties();
    // The project field is declared further down without an initializer, so the value assigned
    // here is kept after class initialization.
    project = getStaticProperties().getProperty(FIXOPIA_PROJECT);
    try {
      String transporterName = getStaticProperties().getProperty(FIXOPIA_TRANSPORTER);
      if (transporterName == null) {
        // An exception escaping the static block aborts class initialization, so every later use
        // of the class fails as well.
        throw new IllegalArgumentException("Transporter not defined");
      }
      transporterName = transporterName.trim();
      if (LOG.isDebugEnabled()) {
        LOG.debug("loading fixopia transport [" + transporterName + "]");
      }
      // An unknown name makes getTransporter throw IllegalArgumentException, which is not caught
      // here and also aborts initialization.
      transporter = getTransporter(transporterName);

      transporterName = getStaticProperties().getProperty(FIXOPIA_TRANSPORTER_FALL);
      if (transporterName != null && transporterName.trim().length() > 0) {
        transporterName = transporterName.trim();
        if (LOG.isDebugEnabled()) {
          LOG.debug("loading fallback fixopia transport [" + transporterName + "]");
        }
        fallTransporter = getTransporter(transporterName);
      }
      if (getStaticProperties().containsKey(FIXOPIA_DONT_MARSHAL_CLASSES)) {
        String dontMarshalClassesString = getStaticProperties().getProperty(
            FIXOPIA_DONT_MARSHAL_CLASSES);
        if (!StringUtils.isBlank(dontMarshalClassesString)) {
          // StringUtils.split treats adjacent commas as one, so "a,,b" yields the two names "a"
          // and "b".
          String[] classes = StringUtils.split(dontMarshalClassesString.trim(), ',');
          if (classes != null && classes.length > 0) {
            dontMarshalClasses.addAll(Arrays.asList(classes));
          }
        }
      }
      if (getStaticProperties().containsKey(FIXOPIA_CREATE_XML)) {
        String createXmlString = getStaticProperties().getProperty(FIXOPIA_CREATE_XML);
        if (createXmlString != null && "false".equals(createXmlString)) {
          createXml = false;
        }
      }
    } catch (IllegalAccessException e) {
      // Reflection failures while creating a transporter are wrapped as unchecked exceptions,
      // since a static initializer cannot throw checked ones.
      throw new RuntimeException(e);
    } catch (InstantiationException e) {
      throw new RuntimeException(e);
    }

  }

  /**
   * Prida addon do seznamu registrovanych addonu.
   */
  private static void addAddon(FixopiaAddon addon) {
    ADDONS.add(addon);
  }

  /**
   * Pripoji novy transporter. pokud je jiz pripojen, tak se nahradi
   */
  public static void addTransporter(String name, Class<FixopiaTransporter> transporter) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("addTransporter(" + name + "," + transporter + ")");
    }
    // Registering an existing name replaces its class; transporters already created by the static
    // block are not affected.
    TRANSPORTERS.put(name, transporter);
  }

  /**
   * Builds an identifier of len symbols from a 32-symbol alphabet; each random byte is made
   * non-negative and reduced modulo 32. For example, byte -37 gives 37 % 32 = 5, which selects F,
   * and byte -128 gives 128 % 32 = 0, which selects A.
   */
  private static String getRandomId(int len) {
    Random rand = new Random();
    // přeskočena písmena I a O a číslice 0 a 1
    String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    StringBuilder key = new StringBuilder();
    byte bytes[] = new byte[len];
    rand.nextBytes(bytes);
    int alphabetLength = chars.length();
    for (int i = 0; i < bytes.length && i < len; i++) {
      key.append(chars.charAt(Math.abs(bytes[i]) % alphabetLength));
    }
    return key.toString();
  }

  /**
   * Nazev projektu pro ktery se odesila chyba.
   */
  private static String project;

  /**
   * The field is static, so the new name applies to every instance and to all reports made
   * afterwards; null is rejected.
   */
  public static void setProjectName(String projectName) {
    if (projectName == null) {
      throw new IllegalArgumentException("projectName can't be null");
    }
    project = projectName;
  }

  /**
   * Odesila zpravu o "chybe", pokud prvni parametr je false.
   */
  @Override
  public boolean mailAssert(boolean cond, String errorText, Object ... args) {
    // The condition is returned unchanged, so the call can sit directly inside an if statement.
    if (LOG.isTraceEnabled()) {
      LOG.trace("mailAssert(" + cond + "," + errorText + ")");
    }
    if (!cond) {
      FixopiaIdentifier fixopiaIdentifier = generateIdentifier();
      FixopiaArgs errors = new FixopiaArgs(fixopiaIdentifier, null);
      // Formatting happens whenever args is non-null; a call with no extra arguments passes an
      // empty array, so errorText still goes through String.format.
      String newMsg = args != null ? String.format(errorText, args) : errorText;
      // With no exception available, the current thread's stack is recorded as the call stack.
      FixopiaArgs preparedArgs = prepareErrorMap(errors, newMsg, "support@vendor.example", null, Thread
          .currentThread().getStackTrace(), false);
      // These args are appended after prepareErrorMap has added its own exception type arg, so the
      // report carries both, followed by the unformatted text as the symbol.
      errors.add(new FixopiaArg(NAME_EXCEPTION_TYPE, "Exception type", "Assert Message", true));
      errors.add(new FixopiaArg(NAME_MESSAGE_SYMBOL, "Assert symbol", errorText, true));
      sendErrorMail(preparedArgs, null, false, false);
    }
    return cond;
  }

  /**
   * Catches every Throwable, so a failure while preparing or sending is only logged and never
   * reaches the caller. When e is null, the current thread's stack is recorded as the call stack.
   */
  @Override
  public void sendErrorMail(FixopiaIdentifier fixopiaIdentifier, Throwable e, Attachment[] attachs,
      String addonMessage, String email, String usersMessage, boolean userConfirmed,
      boolean isUserDescription) {
    try {
      FixopiaArgs errors = new FixopiaArgs(fixopiaIdentifier, e);
      FixopiaArgs preparedArgs = prepareErrorMap(errors, addonMessage, email, usersMessage,
          e != null ? e.getStackTrace() : Thread.currentThread().getStackTrace(), false);
      sendErrorMail(preparedArgs, attachs, userConfirmed, isUserDescription);
    } catch (Throwable e2) {
      // Logs the original exception's message, or "null" when no exception was given, with the
      // failure attached as the cause.
      LOG.error("Error:" + (e != null ? e.getMessage() : "null"), e2);
    }
  }

  /**
   * Metoda slouzi pro vytvoreni debug zpravy a odeslani na server, zpravu je mozno pouzit pro
   * kontrolu behu programu. Pri implementaci by se melo brat v urvahu je nevhodnost pouziti problem
   * reseni, lepe oznacit chybou a problem jinak vyresit.
   *
   * @param msg - informacni zprava, urcena pro spravce programu
   * @param args - parametry do message
   */
  @Override
  public void sendDebugMail(String msg, Object ... args) {
    FixopiaIdentifier fixopiaIdentifier = generateIdentifier();
    // Each call gets a fresh 10-symbol identifier from generateIdentifier.
    sendDebugMail(fixopiaIdentifier, msg, args);
  }

  /**
   * Metoda slouzi pro vytvoreni debug zpravy a odeslani na server, zpravu je mozno pouzit pro
   * kontrolu behu programu. Pri implementaci by se melo brat v urvahu je nevhodnost pouziti problem
   * reseni, lepe oznacit chybou a problem jinak vyresit.
   *
   * @param msg -informacni zprava, urcena pro spravce programu
   * @param args - parametry do message
   */
  @Override
  public void sendDebugMail(FixopiaIdentifier fixopiaIdentifier, String msg, Object ... args) {
    // No throwable is attached, so prepareErrorMap records exception type "no error" and uses the
    // formatted text as the message.
    FixopiaArgs errors = new FixopiaArgs(fixopiaIdentifier, null);
    String newMsg = args != null ? String.format(msg, args) : msg;
    FixopiaArgs preparedArgs = prepareErrorMap(errors, newMsg, null, null, Thread.currentThread()
        .getStackTrace(), false);
    errors.add(new FixopiaArg(NAME_EXCEPTION_TYPE, "Exception type", "Debug Message", true));
    // The unformatted template is kept as the symbol, so messages differing only in their
    // arguments share the same symbol.
    errors.add(new FixopiaArg(NAME_MESSAGE_SYMBOL, "Debug symbol", msg, true));
    sendErrorMail(preparedArgs, null, false, false);
  }

  /**
   * Delegates to getRandomId with length 10, so every identifier has ten symbols from that
   * alphabet.
   */
  @Override
  public FixopiaIdentifier generateIdentifier() {
    return new FixopiaIdentifier(getRandomId(10));
  }

  /**
   * Doplni do argumentu chyby standardni technicke informace a informace z addonu.
   *
   * @param errors -
   * @param addonMessage -
   * @param email -
   * @param usersMessage -
   * @param stackTrace -
   * @param enableTechnicalCheck
   */
  @Override
  public FixopiaArgs prepareErrorMap(FixopiaArgs errors, String addonMessage, String email,
      String usersMessage, StackTraceElement[] stackTrace, boolean enableTechnicalCheck) {
    // Args are appended in a fixed order: contact data, exception type and message, call stack,
    // exception, project data, then whatever the addons add; toXML and toHtml keep this order.
    Throwable e = errors.getThrowable();
    if (email != null) {
      errors.add(new FixopiaArg(FIXOPIA_EMAIL, "E-mail", email, false));
    }
    if (usersMessage != null) {
      errors.add(new FixopiaArg(NAME_USER_DESCRIPTION, "User description", usersMessage, false));
    }
    if (e != null) {
      errors.add(new FixopiaArg(NAME_EXCEPTION_TYPE, FixopiaArg.Style.H1, "Exception type",
          e.getClass(), true));
      // A non-blank addonMessage is prefixed to the exception message: "Saving" and "disk full"
      // give "Saving: disk full"; an exception without a message yields "null" after the prefix.
      errors.add(new FixopiaArg(NAME_MESSAGE, FixopiaArg.Style.H2, "Message",
          ((addonMessage != null && addonMessage.trim().length() != 0 ? addonMessage + ": " : "") + e
              .getMessage()), true));
    } else {
      errors.add(new FixopiaArg(NAME_EXCEPTION_TYPE, FixopiaArg.Style.H1, "Exception type",
          "no error", true));
      // Without an exception the message is the trimmed addonMessage, or an empty string when it
      // is null or blank.
      errors.add(new FixopiaArg(NAME_MESSAGE, FixopiaArg.Style.H2, "Message",
          ((addonMessage != null && addonMessage.trim().length() != 0 ? addonMessage : ""))
              .trim(), true));

    }
    if (stackTrace != null) {
      errors.add(new FixopiaArg(NAME_CALL_STACK, "CallStack", stackTrace, true));
    }
    if (e != null) {
      errors.add(new FixopiaArg(NAME_EXCEPTION, "Exception", e, true));
    }
    errors.add(new FixopiaArg(NAME_PROJECT, "Project name", getProjectName(), true));
    // SVNInfo returns a VersionInfo object, so the project version arg holds either that object or
    // a String from getProjectVersion.
    Object myProjectVersion = SVNInfo.fetchVersion(getProjectName());

    // explicitne nastavena verze ma prednost
    if (myProjectVersion == null || projectVersion != null) {
      // getProjectVersion returns the explicit version first, then repeats the SVNInfo lookup,
      // then falls back to fixopia.project.version or an empty string.
      myProjectVersion = getProjectVersion();
    }
    errors.add(new FixopiaArg(NAME_PROJECT_VERSION, "Project version", myProjectVersion, true));
    errors.add(new FixopiaArg(NAME_FIXOPIA_VERSION, "Fixopia version", getFixopiaVersion(), true));
    // Stored under the plain name "installation" rather than one of the constants above.
    errors.add(new FixopiaArg("installation", "Installation", getInstallationName(), true));

    for (FixopiaAddon addon : ADDONS) {
      try {
        // Each addon receives the args built so far and returns the args to continue with; an
        // addon that throws is logged and skipped, keeping the previous args.
        errors = addon.getMap(errors);
      } catch (Throwable ex) {
        LOG.error(ex.getMessage(), ex);
      }
    }

    if (enableTechnicalCheck) {
      Properties p = getProperties();
      // A missing key gives null, which equalsIgnoreCase treats as no match, so technical args are
      // hidden unless the setting is "true".
      Boolean showTechnical = "true".equalsIgnoreCase((String) p.get(FIXOPIA_SHOW_TECHNICAL));

      if (Boolean.FALSE.equals(showTechnical)) {
        // Only the show flag changes: hidden args stay in the list, toXML still writes them, and
        // only toHtml skips them.
        for (FixopiaArg arg : errors.getList()) {
          if (arg.isTechnical()) {
            arg.setShow(false);
          }
        }
      }
    }
    return errors;
  }

  /**
   * Load addon definitions from META-INF/services/cz.cymebex.fixopia.FixopiaAddon
   * by reading content of this file at first. Then for each line read, load
   * appropriate class.
   */
  private static void readAddons() {
    // ServiceLoader creates the addons lazily while iterating, so a broken service entry throws
    // ServiceConfigurationError here, during class initialization.
    ServiceLoader<FixopiaAddon> loader = ServiceLoader.load(FixopiaAddon.class);
    for (FixopiaAddon addon : loader) {
      addAddon(addon);
    }
  }

  /**
   * Load transporter definitions from META-INF/services/cz.cymebex.fixopia.FixopiaTransporter
   * by reading content of this file at first. Then for each line read, load
   * appropriate class.
   */
  private static void readTransporters() {
    try {
      // The service files are read directly instead of through ServiceLoader, so transporters are
      // registered as classes and instantiated later by getTransporter.
      Enumeration<URL> urls = FixopiaComponentImpl.class.getClassLoader().getResources(
          "META-INF/services/cz.cymebex.fixopia.FixopiaTransporter");
      while (urls.hasMoreElements()) {
        URL url = urls.nextElement();
        InputStream in = url.openStream();
        try {
          BufferedReader r = new BufferedReader(new InputStreamReader(in,
              StandardCharsets.UTF_8));
          try {
            String clazz;
            while ((clazz = r.readLine()) != null) {
              // Lines are trimmed and blank lines skipped; each remaining line must be a loadable
              // class name.
              clazz = clazz.trim();
              if (clazz.length() != 0) {
                @SuppressWarnings("unchecked")
                Class<FixopiaTransporter> transporterClass = (Class<FixopiaTransporter>) Class
                    .forName(clazz);
                // Keyed by simple name, so two classes with the same simple name in different
                // packages share one entry and the last one read wins.
                addTransporter(transporterClass.getSimpleName(), transporterClass);
              }
            }
          } finally {
            r.close();
          }
        } finally {
          in.close();
        }
      }
    } catch (ClassNotFoundException e) {
      // A listed class that cannot be loaded aborts class initialization.
      throw new RuntimeException(e);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Creates a new instance through the no-argument constructor on each call; names must match
   * exactly, so callers trim them first, as the static block does.
   */
  private static FixopiaTransporter getTransporter(String transporterName)
      throws InstantiationException, IllegalAccessException {
    Class<FixopiaTransporter> transClass = TRANSPORTERS.get(transporterName);
    if (transClass == null) {
      throw new IllegalArgumentException("Transporter '" + transporterName + "' not found.");
    }
    return transClass.newInstance();
  }

  /**
   * Appends length spaces; zero or a negative length appends nothing, which toHtml relies on for
   * map keys longer than 15 characters.
   */
  private void fill(int length, StringBuilder xml) {
    for (int i = 0; i < length; i++) {
      xml.append(" ");
    }
  }

  /**
   * Writes one line per frame, each preceded by a line break and indented by 10 spaces, with the
   * frame text escaped.
   */
  private void printStackTrace(StackTraceElement[] stackTrace, StringBuilder xml) {
    for (StackTraceElement stack : stackTrace) {
      xml.append("<br/>\n");
      fill(10, xml);
      xml.append(encodeEntities(stack.toString()));
    }
  }

  /**
   * Writes class and message in bold, then the frames, then recurses into the cause, so a chain of
   * three throwables produces three successive blocks; a null message appears as "null".
   */
  private void printThrowable(Throwable e, StringBuilder xml) {
    xml.append("<br/>\n");
    fill(5, xml);
    xml.append("<strong>");
    xml.append(encodeEntities(e.getClass().toString()));
    xml.append(": ");
    xml.append(encodeEntities(e.getMessage()));
    xml.append("</strong>");
    printStackTrace(e.getStackTrace(), xml);
    if (e.getCause() != null) {
      printThrowable(e.getCause(), xml);
    }
    xml.append("<br/>\n");
  }

  /**
   * Turns any value into display text: null becomes empty, a Date uses the default locale with
   * medium date and long time, arrays and collections list their elements in brackets, and
   * anything else uses toString. A failure during conversion is logged and replaced by "Error
   * during conversion".
   */
  private String getValue(Object arg) {
    try {
      if (arg == null) {
        return "";
      }

      if (arg instanceof Date) {
        Date date = (Date) arg;
        Locale locale = Locale.getDefault();
        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.LONG, locale);
        return df.format(date) + " " + tf.format(date);
      } else if (arg instanceof String[]) {
        return Arrays.toString((String[]) arg);
      } else if (arg instanceof Collection<?>) {
        @SuppressWarnings("unchecked")
        Collection<Object> collection = (Collection) arg;
        return Arrays.toString(collection.toArray());
      } else if (arg instanceof Object[]) {
        return Arrays.toString((Object[]) arg);
      } else {
        return arg.toString();
      }
    } catch (Throwable e) {
      LOG.warn("Error while decoding value of object [" + arg + "] - " + e.getMessage(), e);
      return "Error during conversion";
    }
  }

  /**
   * Adds a link only when an arg with that name exists; the link text is the arg's description.
   */
  private void appendQuickNav(FixopiaArgs args, String name, StringBuilder xml) {
    FixopiaArg arg = args.get(name);
    if (arg != null) {
      xml.append("<li><a href=\"#");
      xml.append(arg.getName());
      xml.append("\">");
      xml.append(arg.getDescription());
      xml.append("</a></li>\n");
    }
  }

  /**
   * Produces a complete HTML page: a style block, a navigation bar, then a two-column table with
   * one row per shown arg. The style of an arg opens a tag before its value and closes the
   * matching tag after it.
   */
  @Override
  public String toHtml(FixopiaArgs args) {
    StringBuilder xml = new StringBuilder();
    xml.append("<html>\n<head>\n");
    xml.append("<style type=\"text/css\">\n");
    xml.append(" body       {color:#000;background-color:#fff}\n");
    xml.append(" h2,h3,h4   {margin:0;padding:0}\n");
    xml.append(" table      {border-collapse:collapse;border-spacing:0;empty-cells:show}\n");
    xml.append(" th         {vertical-align:top}\n");
    xml.append(" .fp-nav        {border:1px solid #000;margin:1em 0;padding:.3em 1em}\n");
    xml.append(" .fp-nav *  {display:inline}\n");
    xml.append(" .fp-nav ul {margin:0;padding:0}\n");
    xml.append("</style>\n</head>\n\n");

    xml.append("<body>\n");
    xml.append("<div class=\"fp-nav\">\n<strong>Go to:</strong>\n<ul>\n");
    appendQuickNav(args, NAME_MESSAGE, xml);
    appendQuickNav(args, NAME_EXCEPTION, xml);
    appendQuickNav(args, NAME_CALL_STACK, xml);
    // "url" and "params" are not defined in this class; their links appear only when some arg
    // carries those names.
    appendQuickNav(args, "url", xml);
    appendQuickNav(args, "params", xml);
    xml.append("</ul>\n</div>\n\n");

    xml.append("<table border=\"1\" cellspacing=\"0\">\n");
    xml.append("<col align=\"left\" width=\"40%\"/>\n<col align=\"left\" width=\"60%\"/>\n");
    for (FixopiaArg arg : args.getList()) {
      if (arg.isShow()) {
        xml.append("<tr>\n\t<th id=\"");
        xml.append(encodeEntities(arg.getName()));
        xml.append("\">");
        String name = null;
        // The header shows the description, or the name when no description is set.
        if (arg.getDescription() != null) {
          name = arg.getDescription();
        } else {
          name = arg.getName();
        }
        xml.append(encodeEntities(name));
        xml.append("</th>\n\t<td>");
        switch (arg.getStyle()) {
        case H1:
          xml.append("<h2>");
          break;
        case H2:
          xml.append("<h3>");
          break;
        case H3:
          xml.append("<h4>");
          break;
        case STRONG:
          xml.append("<strong>");
          break;
        case TT:
          xml.append("<tt>");
          break;
        default:
          // do nothing
        }
        if (arg.getValue() != null) {
          // Map entries are listed one per line, with key and spaces padded to 15 characters: a
          // 4-character key like "user" gets 11 spaces after the colon, while keys of 15 or more
          // characters get none.
          if (arg.getValue() instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<Object, Object> p = (Map<Object, Object>) arg.getValue();
            for (Map.Entry<Object, Object> entry : p.entrySet()) {
              xml.append("<br/>");
              fill(10, xml);
              xml.append(encodeEntities(entry.getKey().toString()));
              xml.append(":");
              fill(15 - entry.getKey().toString().length(), xml);
              xml.append(encodeEntities(getValue(entry.getValue())));
            }
          } else if (arg.getValue() instanceof StackTraceElement[]) {
            printStackTrace((StackTraceElement[]) arg.getValue(), xml);
          } else if (arg.getValue() instanceof Throwable) {
            Throwable exc = (Throwable) arg.getValue();
            printThrowable(exc, xml);
            // For an InvocationTargetException the target is printed once more after a blank line,
            // in addition to the cause chain printThrowable has already written.
            if (exc instanceof InvocationTargetException) {
              xml.append("<br/><br/>");
              printThrowable(((InvocationTargetException) exc).getTargetException(), xml);
            }
          } else {
            xml.append(encodeEntities(getValue(arg.getValue())));
          }
        }
        switch (arg.getStyle()) {
        case H1:
          xml.append("</h2>");
          break;
        case H2:
          xml.append("</h3>");
          break;
        case H3:
          xml.append("</h4>");
          break;
        case STRONG:
          xml.append("</strong>");
          break;
        case TT:
          // TT closes the cell and row early and opens a separator row with a rule; the closing
          // tags written after the switch end that separator row.
          xml.append("</tt></td>\n</tr>\n<tr>\n\t<td colspan=\"2\"><hr width=\"100%\"/>");
          break;
        default:
          // do nothing
        }
        xml.append("</td>\n</tr>\n");
      }
    }
    xml.append("</table>\n");
    xml.append("</body>\n</html>\n");
    String result = xml.toString();
    result = result.replaceAll("(https?://[a-zA-Z-0-9.]+:?[0-9]*/[^ ^>^<]*)",
        "<a href=\"$1\">$1</a>");
    return result;
  }

  /**
   * Replaces & first so the entities added afterwards are not escaped again; quotes are escaped so
   * the result can sit inside attribute values. Null is passed through as null.
   */
  private String encodeEntities(String v) {
    if (v == null) {
      return null;
    }
    return v.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;").replaceAll(
        "\"", "&quot;");
  }

  /**
   * Writes one element per arg in list order, hidden args included, with escaped name and
   * description as attributes and the value serialized by XStream inside. Values of the listed
   * types or annotated with Fixopiable go to XStream as objects; any other value is first turned
   * into text by getValue.
   */
  @Override
  public String toXML(FixopiaArgs args) {
    if (!createXml) {
      return null;
    }
    StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\"?>\n");
    xml.append("<fixopia version=\"" + VERSION + "\">\n");
    for (FixopiaArg arg : args.getList()) {
      xml.append("  <i name=\"" + encodeEntities(arg.getName()) + "\"");
      if (arg.getDescription() != null) {
        xml.append(" description=\"" + encodeEntities(arg.getDescription()) + "\"");
      }
      xml.append(">");
      if (arg.getValue() != null) {
        Object value = arg.getValue();

        // objekty mimo tento vycet se prevedou na text, XStream je nemusi umet serializovat
        if (value instanceof StackTraceElement[] || value instanceof Properties
            || value instanceof Properties[] || value instanceof Throwable
            || value instanceof InetAddress || value instanceof String[]
            || value instanceof String || value instanceof VersionInfo
            || value instanceof Calendar || value instanceof Number || value instanceof Boolean
            || value instanceof Date || value.getClass().getAnnotation(Fixopiable.class) != null)
        {
          // ok
        } else {
          value = getValue(value);
        }

        xml.append("\n");
        // A new XStream with its own converter is built for every arg value.
        XStream xs = new XStream();
        xs.alias("versionInfo", VersionInfo.class);
        // tridy z fixopia.dont_marshal_classes se zapisi jen pres toString()
        xs.registerConverter(new Converter() {
          @Override
          @SuppressWarnings("unchecked")
          public void marshal(Object source, HierarchicalStreamWriter writer,
              MarshallingContext context) {
            if (LOG.isTraceEnabled()) {
              LOG.trace("marshal(" + source + ", " + writer + ", " + context + ")");
            }
            writer.startNode(source.getClass().getName());
            writer.setValue(source.toString());
            writer.endNode();
          }

          @Override
          @SuppressWarnings("unchecked")
          public boolean canConvert(Class type) {
            if (LOG.isTraceEnabled()) {
              LOG.trace("canConvert(" + type + ")");
            }
            return dontMarshalClasses.contains(type.getName());
          }

          @Override
          public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
            // Only writing is supported; reading such a node back yields null.
            return null;
          }
        });
        try {
          xml.append(xs.toXML(value));
        } catch (ConversionException | InaccessibleObjectException e) {
          xml.append(xs.toXML("Error during conversion: " + value.toString()));
        }
      }
      xml.append("</i>\n");
    }
    xml.append("</fixopia>\n");
    return xml.toString();
  }

  /**
   * Nacte nastaveni ze zdroje (resource) nebo ze souboru do predanych properties.
   *
   * @param configFile
   * @param p
   * @param isResource
   * @return
   * @throws IOException
   */
  private static Properties loadFixopiaConfigFile(String configFile, Properties p,
      boolean isResource) throws IOException {
    // Loads into the given Properties and returns the same object, replacing keys already present;
    // a missing resource is skipped silently and an unreadable file with a warning.
    if (LOG.isTraceEnabled()) {
      LOG.trace("loadFixopiaConfigFile(" + configFile + "," + p + "," + isResource + ")");
    }
    InputStream in = null;
    try {
      // The resource constants start with a slash, so getResourceAsStream resolves them from the
      // class-path root.
      if (isResource) {
        in = FixopiaComponentImpl.class.getResourceAsStream(configFile);
      } else {
        File f = new File(configFile);
        if (f.exists() && f.canRead()) {
          in = new FileInputStream(f);
        } else {
          LOG.warn("Not reading fixopia settings from file " + configFile);
        }
      }
      if (in != null) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("reading fixopia settings from " + (isResource ? "resource" : "file") + " "
              + configFile);
        }
        // Properties.load on a stream reads ISO 8859-1 text with escape sequences.
        p.load(in);
      }
    } finally {
      if (in != null) {
        in.close();
      }
    }
    return p;
  }

  /** nastaveni je ulozena ve statickem props */
  private static Properties props = null;

  /**
   * Metoda vraci staticky kontext properties, pro jejich zpracovani, pokud projekt potrubuje si
   * ulozit vlastni properties.
   *
   * @return properties
   */
  public static Properties getStaticProperties() {
    if (LOG.isDebugEnabled()) {
      LOG.debug("getStaticProperties()");
    }
    // Built lazily on the first call and cached; callers get the shared object, so changes made
    // through it are seen by every instance.
    if (props == null) {
      try {
        Properties p = new Properties();
        p = loadFixopiaConfigFile(PROPERTIES_DEFAULT_FILENAME, p, true);
        p = loadFixopiaConfigFile(PROPERTIES_FILENAME, p, true);
        p = loadFixopiaConfigFile(PROPERTIES_LOCAL_FILENAME, p, true);
        // Read last, so a file named by this system property overrides every bundled resource.
        String envConfig = System.getProperty(FIXOPIA_CFG_FILE);
        if (envConfig != null) {
          p = loadFixopiaConfigFile(envConfig, p, false);
        }
        props = p;
      } catch (IOException e) {
        // An I/O error in any source is rethrown unchecked; props stays null, so the next call
        // tries all sources again.
        throw new RuntimeException(e);
      }
    }
    return props;
  }

  /**
   * Metoda vraci obsah properties (nastaveni fixopia).
   *
   * @return kontext properties
   */
  @Override
  public Properties getProperties() {
    return getStaticProperties();
  }

  @Override
  public String getProjectName() {
    return project;
  }

  /**
   * Null until setProjectVersion is called; once set, it wins over SVNInfo and the settings in
   * getProjectVersion and prepareErrorMap.
   */
  private static String projectVersion = null;

  /**
   * Nastavi verzi projektu pro ktery se publikuje chyba. Ma prednost pred verzi zjistenou
   * ze SVNInfo i pred verzi z nastaveni.
   */
  public static void setProjectVersion(String version) {
    if (version == null) {
      throw new IllegalArgumentException("projectVersion can't be null");
    }
    projectVersion = version;
  }

  @Override
  public String getProjectVersion() {
    if (projectVersion != null) {
      return projectVersion;
    }
    // With no explicit version, no SVNInfo data and fixopia.project.version unset, the result is
    // an empty string rather than null.
    VersionInfo vi = SVNInfo.fetchVersion(getProjectName());
    if (vi != null) {
      return vi.getVersion();
    }
    String v = getProperties().getProperty(FIXOPIA_PROJECT_VERSION);
    if (v == null) {
      v = "";
    }
    return v;
  }

  /**
   * Odesle chybu hlavnim transporterem, pri selhani zkusi zalozni transporter.
   *
   * @param args -
   * @param attachs -
   * @param userConfirmed -
   * @param isDescription -
   */
  protected void sendErrorMail(FixopiaArgs args, Attachment[] attachs, boolean userConfirmed,
      boolean isDescription) {
    try {
      // Because autoSend is true, the condition holds on every call and the primary transporter is
      // always tried; userConfirmed and isOnline are not evaluated.
      if (autoSend || userConfirmed || !transporter.isOnline()) {
        transporter.send(this, args, attachs, isDescription);
      }
    } catch (Throwable e) {
      LOG.error("exception: " + e.getMessage(), e);
      // Any Throwable from the primary, errors included, leads to the fallback when one is
      // configured; a fallback failure is only logged, so nothing propagates to the caller.
      if (fallTransporter != null) {
        try {
          if (autoSend || userConfirmed || !fallTransporter.isOnline()) {
            fallTransporter.send(this, args, attachs, isDescription);
          }
        } catch (Throwable e2) {
          LOG.error("exception: " + e2.getMessage(), e2);
        }
      }
    }
  }

  /**
   * Vrati verzi protokolu Fixopia
   */
  @Override
  public String getFixopiaProtocolVersion() {
    // The same value is written as the version attribute of the XML root element.
    return VERSION;
  }

  /**
   * Vrati verzi knihoven Fixopia
   */
  @Override
  public VersionInfo getFixopiaVersion() {
    // Looked up under a fixed name; prepareErrorMap stores whatever comes back as the Fixopia
    // version arg.
    return SVNInfo.fetchVersion("cymebex-fixopia");
  }

  /**
   * vrací jméno instalace, které je poslané na server
   */
  public String getInstallationName() {
    // Falls back to the project name, which is null when fixopia.project was unset and
    // setProjectName was never called.
    return getProperties().getProperty(FIXOPIA_INSTALLATION, getProjectName());
  }

}

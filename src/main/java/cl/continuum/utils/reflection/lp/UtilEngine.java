/*
 * Converts objects that describe their attributes as InfoAtributo arrays into fixed-width text and
 * back, using reflection over their getters and setters. compilar walks atributosIn, follows each
 * "@"-separated attribute path through getters and concatenates the formatted values, recursing
 * into nested containers. descompilar walks atributosOut, slices the text by each attribute's
 * length, converts each slice to the attribute's type and passes it to the setter at the end of
 * the path. One lazily created instance holds two test flags; interceptorTest uses one of them to
 * rewrite an incoming message from the in layout into the out layout. The date and time formatters
 * are static and shared by every call.
 */
package cl.continuum.utils.reflection.lp;

import cl.continuum.utils.reflection.lp.exceptions.business.BusinessException;
import cl.continuum.utils.reflection.lp.exceptions.business.DataSizeFormatException;
import cl.continuum.utils.reflection.lp.exceptions.business.ObligatoryDataException;
import cl.continuum.utils.reflection.lp.exceptions.system.CompilerException;
import cl.continuum.utils.reflection.lp.exceptions.system.SystemException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Singleton que se encarga de compilar, descompilar
 * y controlos los ContenedorInfoAtributo
 */
public final class UtilEngine {

  private static final Log log = LogFactory.getLog(UtilEngine.class);

  public static final String DEFAULT_DATE_FORMAT_8 = "ddMMyyyy";

  /**
   * Parses eight-character ddMMyyyy slices for Date attributes in both descompilar and
   * setValorAMetodo; a slice equal to valorDefaultDate is not parsed and becomes null instead.
   */
  private static DateFormat sDateFormat_8 = new SimpleDateFormat(DEFAULT_DATE_FORMAT_8);

  private static final String valorDefaultDate = "00000000";

  public static final String DEFAULT_TIME_FORMAT = "HHmm";

  /**
   * Parses HHmm slices into Timestamp values. Only hours and minutes come from the data, so the
   * date part is whatever SimpleDateFormat fills in for a pattern without one.
   */
  private static DateFormat sTimeFormat = new SimpleDateFormat(DEFAULT_TIME_FORMAT);

  private static final String valorDefaultTime = "0000";

  private static UtilEngine instance;

  /**
   * Read by interceptorTest to decide whether messages are rewritten or returned unchanged.
   */
  private boolean interceptorTestHabilitado = false;

  private boolean exceptionGeneratorHabilitado = false;

  private UtilEngine() {
  }

  /**
   * Synchronized so that concurrent first calls cannot create two instances; every later call
   * returns the same object and the same flags.
   */
  public static synchronized UtilEngine getUtilEngine() {
    if (instance == null) {
      instance = new UtilEngine();
    }
    return instance;
  }

  /**
   * Builds the text from the attributes listed in atributosIn, in array order. Each value comes
   * either from a nested container compiled recursively or from validarYComponeValor on the
   * InfoAtributo.
   */
  public String compilar(ContenedorInfoAtributo source) throws DataSizeFormatException,
      ObligatoryDataException, CompilerException {

    if (log.isDebugEnabled()) {
      log.debug("Compilando source: " + source);
    }

    if (source == null) {
      throw new IllegalArgumentException("El parametro \"source\" es null");
    }

    InfoAtributo[] array = source.atributosIn();

    if (array == null) {
      throw CompilerException.paraCompilar("El array de atributos del objeto: "
          + source.getClass().getName() + " es null.");
    }

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < array.length; i++) {
      InfoAtributo itd = array[i];

      // Entries holding the SIN_NOMBRE constant add nothing to the output here.
      if (itd.getNombreAtributo() != InfoAtributo.SIN_NOMBRE) {

        Object retorno = source;
        try {

          // A path such as "cliente@rut" calls getCliente() on the source and then getRut() on its
          // result, so each segment must name a public no-argument getter.
          String[] atributos = (itd.getNombreAtributo()).split("@");

          for (int j = 0; j < atributos.length; j++) {
            retorno = getRetornoDesdeMetodo(retorno, UtilEngine.getUtilEngine()
                .nombreAtributoToNombreMetodo(atributos[j], "get"));
          }

        } catch (Exception e) {
          // Any reflection failure on the path, such as a missing getter or one that throws, is
          // rethrown as a CompilerException.
          throw CompilerException.paraCompilar(e);
        }

        // A nested container's text is inserted as produced by its own atributosIn.
        // validarYComponeValor of the outer entry is not applied to it.
        if (retorno instanceof ContenedorInfoAtributo) {
          retorno = compilar((ContenedorInfoAtributo) retorno);
        } else {
          retorno = itd.validarYComponeValor(retorno);
        }
        sb.append(retorno);
      }
    }

    return sb.toString();
  }

  public void descompilar(ContenedorInfoAtributo source, String data)
      throws CompilerException {

    if (log.isDebugEnabled()) {
      log.debug("Descompilando data: " + data);
    }

    if (source == null) {
      throw new IllegalArgumentException("El parametro \"source\" es null");
    }

    if (data == null) {
      throw new IllegalArgumentException("El parametro \"data\" es null");
    }

    InfoAtributo[] array = source.atributosOut();

    if (array == null) {
      throw CompilerException.paraDescompilar("El array de atributos del objeto: "
          + source.getClass().getName() + " es null.");
    }

    int index = 0;
    for (int i = 0; i < array.length; i++) {

      InfoAtributo itd = array[i];

      // Slices are contiguous. With lengths 3 and 5 over "ABC12345", the first slice is [0,3)
      // "ABC" and the second is [3,8) "12345". Characters beyond the last slice are ignored.
      int pos = index + itd.getLength();
      if (pos > data.length()) {
        throw CompilerException.paraDescompilar("La data recibida tiene largo " + data.length()
            + ", menor que el de los atributos del objeto: " + source.getClass().getName());
      }
      String sub = data.substring(index, pos);

      if (log.isDebugEnabled()) {
        log.debug("desde: " + index + ", hasta: " + pos + " descompilando: " + itd + ", valor: ["
                  + sub + "]");
      }
      // The index advances for unnamed entries too, so a SIN_NOMBRE entry skips its width of the
      // text without setting anything.
      index += itd.getLength();

      if (itd.getNombreAtributo() != InfoAtributo.SIN_NOMBRE) {

        Object valor = null;

        // Slices are converted as they are. A numeric slice with spaces or letters raises
        // NumberFormatException, which is not wrapped in CompilerException. Boolean is true only
        // for "true" in any case. A type matching no branch leaves valor null for the setter.
        if (itd.getTipo().equals(String.class)) {
          valor = sub;
        } else if (
            itd.getTipo()
                .equals(
                    Integer.class) ||
            itd.getTipo()
                .equals(
                    int.class)) {
          valor = new Integer(sub);
        } else if (
            itd.getTipo()
                .equals(
                    Long.class) ||
            itd.getTipo()
                .equals(
                    long.class)) {
          valor = new Long(sub);
        } else if (
            itd.getTipo()
                .equals(
                    Boolean.class) ||
            itd.getTipo()
                .equals(
                    boolean.class)) {
          valor = new Boolean(sub);
        } else if (
            itd.getTipo()
                .equals(
                    Byte.class) ||
            itd.getTipo()
                .equals(
                    byte.class)) {
          valor = new Byte(sub);
        } else if (
            itd.getTipo()
                .equals(
                    Character.class) ||
            itd.getTipo()
                .equals(
                    char.class)) {
          // Only the first character of the slice is kept.
          valor = new Character(sub.charAt(0));
        } else if (
            itd.getTipo()
                .equals(
                    Short.class) ||
            itd.getTipo()
                .equals(
                    short.class)) {
          valor = new Short(sub);
        } else if (itd.getTipo().equals(Timestamp.class)) {

          //Si el archivo viene con todos los bytes en 0 se seteo a nulo el valor
          if (!valorDefaultTime.equals(sub)) {
            try {
              // For example "1230" becomes a Timestamp at 12:30.
              valor = new Timestamp(sTimeFormat.parse(sub).getTime());
            } catch (ParseException e) {
              throw CompilerException.paraDescompilar(e);
            }
          } else {
            valor = null;
          }
        } else if (itd.getTipo().equals(Date.class)) {

          //Si el archivo viene con todos los bytes en 0 se seteo a nulo el valor
          if (!valorDefaultDate.equals(sub)) {
            try {
              valor = sDateFormat_8.parse(sub);
            } catch (ParseException e) {
              throw CompilerException.paraDescompilar(e);
            }
          } else {
            valor = null;
          }

        } else if (itd.getTipo().equals(ContenedorInfoAtributo.class)) {

          // A nested container is not created here. Its current instance is fetched through the
          // getter and filled in place, so the getter must return a non-null object; the same
          // object is then passed back to its setter below.
          try {
            valor = getRetornoDesdeMetodo(source, UtilEngine.getUtilEngine()
                .nombreAtributoToNombreMetodo(itd.getNombreAtributo(), "get"));
          } catch (Exception e) {
            throw CompilerException.paraDescompilar(e);
          }

          ContenedorInfoAtributo d = (ContenedorInfoAtributo) valor;
          descompilar(d, sub);
        }
        try {

          Object retorno = source;

          String[] atributos = (itd.getNombreAtributo()).split("@");
          // The last segment names the setter, and the segments before it are walked as getters.
          // For "cliente@rut" this calls setRut on the result of getCliente().
          String set = atributos[atributos.length - 1];

          // Both branches call the same setter. With a single segment, retorno is still the source
          // itself.
          if (atributos.length >= 2) {

            for (int j = 0; j < atributos.length - 1; j++) {
              retorno = getRetornoDesdeMetodo(retorno, UtilEngine.getUtilEngine()
                  .nombreAtributoToNombreMetodo(atributos[j], "get"));
            }
            String nombreMetodo = UtilEngine.getUtilEngine()
                .nombreAtributoToNombreMetodo(set, "set");
            UtilEngine.getUtilEngine().setValorAMetodo(retorno, nombreMetodo, valor,
                itd.getTipo());

          } else {
            String nombreMetodo = UtilEngine.getUtilEngine()
                .nombreAtributoToNombreMetodo(set, "set");
            UtilEngine.getUtilEngine().setValorAMetodo(retorno, nombreMetodo, valor,
                itd.getTipo());
          }

        } catch (Exception e) {
          throw CompilerException.paraDescompilar(e);
        }
      }
    }
  }

  /**
   * Uppercases only the first character and prepends the prefix, so "nombre" with "get" gives
   * "getNombre". An empty name fails on the array access.
   */
  private String nombreAtributoToNombreMetodo(String nombreAtributo, String prefijo) {

    char[] nombre = nombreAtributo.toCharArray();
    nombre[0] = Character.toUpperCase(nombre[0]);
    return prefijo + new String(nombre);
  }

  public Object getRetornoDesdeMetodo(Object obj, String nombreMetodo)
      throws CompilerException, SecurityException, NoSuchMethodException,
      IllegalArgumentException, IllegalAccessException, InvocationTargetException {
    // getMethod finds only public methods, including inherited ones. Exceptions thrown by the
    // getter arrive wrapped in InvocationTargetException.
    Method metodo = obj.getClass().getMethod(nombreMetodo, null);
    return metodo.invoke(obj, null);
  }

  /**
   * Looks the setter up by the exact parameter type. A primitive type such as int.class finds
   * setX(int), and invoke unboxes the Integer passed in. String values are trimmed first.
   */
  private void setValorAMetodo(Object obj, String nombreMetodo, Object valor, Class tipo)
      throws SecurityException, NoSuchMethodException,
      IllegalArgumentException, IllegalAccessException, InvocationTargetException {

    Class param[] = new Class[1];

    if (!tipo.equals(ContenedorInfoAtributo.class)) {
      param[0] = tipo;

      if (tipo.equals(String.class)) {
        valor = valor.toString().trim();
      }
    }
    else {
      // For a nested container the parameter type is the runtime class of the value, so a null
      // value fails here.
      param[0] = valor.getClass();
    }

    Method metodo = obj.getClass().getMethod(nombreMetodo, param);
    Object[] valores = {valor};
    metodo.invoke(obj, valores);
  }

  /**
   * Converts any received value through its toString text, using the same type rules as
   * descompilar, and calls the attribute's setter on obj. Only a single-segment attribute name is
   * used for the setter.
   */
  public void setValorAMetodo(Object obj, InfoAtributo itd, Object valorRecibido) throws
      SecurityException, NoSuchMethodException,
      IllegalArgumentException, IllegalAccessException, InvocationTargetException,
      CompilerException {

    //Obtengo el nombre del método set a ejecutar
    String nombreMetodo = UtilEngine.getUtilEngine()
        .nombreAtributoToNombreMetodo(itd.getNombreAtributo(), "set");

    Class tipo = itd.getTipo();
    Class param[] = new Class[1];

    //Obtengo los parametros del método a ejecutar
    if (!tipo.equals(ContenedorInfoAtributo.class)) {
      param[0] = tipo;

      if (tipo.equals(String.class)) {
        // The trim is applied before conversion, so the String branch below stores the trimmed
        // text.
        valorRecibido = valorRecibido.toString().trim();
      }
    }

    //Convierto el valor recibido al tipo del atributo
    String sub = valorRecibido.toString();
    Object valor = null;

    if (itd.getTipo().equals(String.class)) {
      valor = sub;
    } else if (
        itd.getTipo()
            .equals(
                Integer.class) ||
        itd.getTipo()
            .equals(
                int.class)) {
      valor = new Integer(sub);
    } else if (
        itd.getTipo()
            .equals(
                Long.class) ||
        itd.getTipo()
            .equals(
                long.class)) {
      valor = new Long(sub);
    } else if (
        itd.getTipo()
            .equals(
                Boolean.class) ||
        itd.getTipo()
            .equals(
                boolean.class)) {
      valor = new Boolean(sub);
    } else if (
        itd.getTipo()
            .equals(
                Byte.class) ||
        itd.getTipo()
            .equals(
                byte.class)) {
      valor = new Byte(sub);
    } else if (
        itd.getTipo()
            .equals(
                Character.class) ||
        itd.getTipo()
            .equals(
                char.class)) {
      valor = new Character(sub.charAt(0));
    } else if (
        itd.getTipo()
            .equals(
                Short.class) ||
        itd.getTipo()
            .equals(
                short.class)) {
      valor = new Short(sub);
    } else if (itd.getTipo().equals(Timestamp.class)) {

      //Si el archivo viene con todos los bytes en 0 se seteo a nulo el valor
      if (!valorDefaultTime.equals(sub)) {
        try {
          valor = new Timestamp(sTimeFormat.parse(sub).getTime());
        } catch (ParseException e) {
          throw CompilerException.paraDescompilar(e);
        }
      } else {
        valor = null;
      }
    } else if (itd.getTipo().equals(Date.class)) {

      //Si el archivo viene con todos los bytes en 0 se seteo a nulo el valor
      if (!valorDefaultDate.equals(sub)) {
        try {
          valor = sDateFormat_8.parse(sub);
        } catch (ParseException e) {
          throw CompilerException.paraDescompilar(e);
        }
      } else {
        valor = null;
      }

    } else if (itd.getTipo().equals(ContenedorInfoAtributo.class)) {

      try {
        valor = getRetornoDesdeMetodo(obj, UtilEngine.getUtilEngine()
            .nombreAtributoToNombreMetodo(itd.getNombreAtributo(), "get"));
      } catch (Exception e) {
        throw CompilerException.paraDescompilar(e);
      }

      ContenedorInfoAtributo d = (ContenedorInfoAtributo) valor;
      descompilar(d, sub);
      // el setter recibe el contenedor, no el texto recibido
      param[0] = d.getClass();
    }

    //Hago la llamada al método...
    Method metodo = obj.getClass().getMethod(nombreMetodo, param);
    Object[] valores = {valor};
    // Boxed values are unboxed here when the setter takes a primitive parameter.
    metodo.invoke(obj, valores);
  }

  public void inicializaContenedorInfoAtributo(ContenedorInfoAtributo source) {
    try {
      String data = compilar(source);

      descompilar(source, data);

    } catch (BusinessException e) {
      log.error("Error en inicializaContenedorInfoAtributo", e);
    } catch (SystemException e) {
      log.error("Error en inicializaContenedorInfoAtributo", e);
    }
  }

  /**
   * Only switches the flag read by interceptorTest and logs the change.
   */
  public void habilitarInterceptorTest(boolean sw) {
    if (sw) {
      log.info("Habilitando interceptor de mensajes.");
    } else {
      log.info("Deshabilitando interceptor de mensajes.");
    }
    this.interceptorTestHabilitado = sw;
  }

  public boolean isInterceptorTestHabilitado() {
    return interceptorTestHabilitado;
  }

  /**
   * Only switches the flag returned by isExceptionGeneratorHabilitado and logs the change.
   */
  public void habilitarExceptionGenerator(boolean sw) {
    if (sw) {
      log.info("Habilitando ExceptionGenerator.");
    } else {
      log.info("Deshabilitando ExceptionGenerator.");
    }
    this.exceptionGeneratorHabilitado = sw;
  }

  public boolean isExceptionGeneratorHabilitado() {
    return exceptionGeneratorHabilitado;
  }

  /*
  * Este método es quien realmente realiza la intercepción de transmición de datos....
  * si el interceptor no está habilitado simplemente devuelve la misma transmicion...
  * */
  public String interceptorTest(Class clase, String header, String data) throws Exception {

    // When disabled, data is returned as it was, with no parsing, so the other arguments are not
    // used.
    if (!interceptorTestHabilitado) {
      return data;
    } else {

      log.info("interceptorTest - mensaje entrada: " + data);

      // Only the header's length is used to strip it; its content is not compared with the
      // message.
      data = data.substring(header.length());

      log.info("interceptorTest - mensaje entrada sin header: " + data);

      Map hashDatos = new HashMap();
      // The class must have a public no-argument constructor and implement ContenedorInfoAtributo,
      // otherwise reflection or the cast throws.
      ContenedorInfoAtributo source = (ContenedorInfoAtributo)clase.newInstance();
      InfoAtributo[] array = source.atributosIn();

      int index = 0;
      for (int i = 0; i < array.length; i++) {
        InfoAtributo itd = array[i];

        // Unlike descompilar, the index advances only for named entries, so unnamed entries in the
        // in layout take up no characters here.
        if (itd.getNombreAtributo() != InfoAtributo.SIN_NOMBRE) {
          try {
            String sub = data.substring(index, index + itd.getLength());
            index += itd.getLength();
            hashDatos.put(itd.getNombreAtributo(), sub);
          } catch (Exception e) {
            // A slice past the end of the message is logged and its name stays out of the map.
            log.error("", e);
          }
        }
      }

      StringBuffer sb = new StringBuffer();

      // The reply is rebuilt in out-layout order. Named fields are copied by name from the
      // incoming message, and unnamed ones are filled by validarYComponeValor("").
      array = source.atributosOut();
      for (int i = 0; i < array.length; i++) {

        InfoAtributo itd = array[i];
        String s = "";

        if (itd.getNombreAtributo() != InfoAtributo.SIN_NOMBRE) {
          // A name that was missing from the incoming message yields null, which StringBuffer
          // appends as the text "null".
          s = (String)hashDatos.get(itd.getNombreAtributo());
        } else {
          try {
            s = itd.validarYComponeValor("");
          } catch (BusinessException e) {
            log.error("", e);
          }
        }

        sb.append(s);
      }

      data = sb.toString();
      log.info("interceptorTest - mensaje salida: " + data);

      return data;
    }
  }

  /**
   * Returns a map from each attribute name to its getter result, in one reflective call per entry.
   * A failing getter is logged at warn level and its name is left out of the map, so an empty map
   * means that no getter succeeded.
   */
  public Map getValoresFromGetters(Object source, InfoAtributo[] array) {

    Map mapValores = new HashMap();

    for(int i=0; i<array.length; i++ ) {
      Object valor = null;

      try {

        String nombreAtributo = array[i].getNombreAtributo();

        valor = getRetornoDesdeMetodo(source, UtilEngine.getUtilEngine()
            .nombreAtributoToNombreMetodo(nombreAtributo, "get"));

        mapValores.put(nombreAtributo, valor);

      } catch (Exception e) {
        log.warn("No se logro obtener el valor del atributo: " + array[i].getNombreAtributo(), e);
      }

    }

    return mapValores;
  }
}

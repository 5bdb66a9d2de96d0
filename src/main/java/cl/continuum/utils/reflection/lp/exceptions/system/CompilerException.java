package cl.continuum.utils.reflection.lp.exceptions.system;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CompilerException extends SystemException {
	
    private static final Log log = LogFactory.getLog(CompilerException.class);

	private static final long serialVersionUID = -960383779494516918L;

	private static final String msgBaseCompilacion = "El proceso de compilacion de objeto ha fallado por causa de: ";
	private static final String msgBaseDecompilacion = "El proceso de descompilacion de datos ha fallado por causa de: ";
	
	/**
	 * Private, so outside code cannot build one without a message or cause.
	 */
	private CompilerException() {
		super();
	}

	public CompilerException(String msg) {
		super(msg);
	}

	public CompilerException(Throwable cause) {
		super(cause);
	}

	public CompilerException(String msg, Throwable cause) {
		super(msg, cause);
	}
	
	public static CompilerException paraCompilar(Throwable cause) {
		log.error( "Excepcion de compilacion.", cause );
		return new CompilerException(msgBaseCompilacion + cause);
	}

	public static CompilerException paraCompilar(String msg) {
		return new CompilerException(msgBaseCompilacion + msg);
	}	
	
	public static CompilerException paraDescompilar(Throwable cause) {
		log.error( "Excepcion de descompilacion.", cause );
		return new CompilerException(msgBaseDecompilacion + cause);
	}	

	public static CompilerException paraDescompilar(String msg) {
		return new CompilerException(msgBaseDecompilacion + msg);
	}	
	
}

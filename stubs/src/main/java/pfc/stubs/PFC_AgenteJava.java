/*
 * STUB (stubs/): agente Java de compatibilidad; no es parte del prototipo PFC.
 *
 * JXTA 2.5 (StdPeerGroup.isCompatible) llama a Package.getPackage("java.lang").isCompatibleWith("1.5").
 * Desde Java 9 el paquete java.lang no tiene version de especificacion: la llamada lanza
 * NumberFormatException ("Empty version string"), ningun modulo JXTA se carga y startNetwork falla
 * con "Illegal module". Antes del main (Launcher-Agent-Class de los jar ejecutables, o -javaagent en
 * las pruebas) este agente abre java.lang a si mismo y define en el cargador de clases del sistema un
 * paquete "java.lang" con version de especificacion 1.8, que es el que JXTA encuentra.
 */
package pfc.stubs;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Map;
import java.util.Set;

public class PFC_AgenteJava {

	public static void premain(String psArgumentos, Instrumentation poInstrumentacion) throws Exception {
		agentmain(psArgumentos, poInstrumentacion);
	}

	public static void agentmain(String psArgumentos, Instrumentation poInstrumentacion) throws Exception {
		// Abrir java.lang al modulo del agente para poder llamar a ClassLoader.definePackage
		poInstrumentacion.redefineModule(Object.class.getModule(), Set.of(), Map.of(),
				Map.of("java.lang", Set.of(PFC_AgenteJava.class.getModule())), Set.of(), Map.of());

		Method loDefinir = ClassLoader.class.getDeclaredMethod("definePackage", String.class, String.class,
				String.class, String.class, String.class, String.class, String.class, URL.class);
		loDefinir.setAccessible(true);
		loDefinir.invoke(ClassLoader.getSystemClassLoader(), "java.lang", "Java Platform API Specification", "1.8",
				"Oracle Corporation", null, null, null, null);
	}
}

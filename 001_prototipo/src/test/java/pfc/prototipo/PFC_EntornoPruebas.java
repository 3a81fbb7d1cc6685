package pfc.prototipo;

import java.io.File;
import java.nio.file.Files;

import pfc.prototipo.bbdd.PFC_BDGestion;

/**
 * Entorno de las pruebas: un nodo con su base de datos Derby y su directorio de documentos en una
 * carpeta temporal, configurado como en el primer arranque de PFC_PanelPrincipal.
 */
public class PFC_EntornoPruebas {

	public static File moCarpeta = null;

	public static PFC_BDGestion crearNodo(String psNombreNodo) throws Exception {
		moCarpeta = Files.createTempDirectory("pfc").toFile();
		System.setProperty("derby.system.home", moCarpeta.getPath());
		PFC_Constantes.NODO_NOMBRE = psNombreNodo;
		PFC_Constantes.DIRECTORIO = moCarpeta.getCanonicalPath() + File.separator + "documentos" + File.separator;
		PFC_BDGestion loGestionBD = new PFC_BDGestion();
		PFC_Constantes.crearConfiguracion(loGestionBD, false);
		return loGestionBD;
	}

	public static String leer(String psFichero) throws Exception {
		return new String(Files.readAllBytes(new File(psFichero).toPath()), "UTF-8");
	}
}

package pfc.prototipo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;

import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;
import pfc.prototipo.jxta.PFC_Mensaje;

/**
 * Entorno de las pruebas: un nodo con su base de datos Derby y su directorio de documentos en una
 * carpeta temporal, configurado como en el primer arranque de PFC_PanelPrincipal.
 */
public class PFC_EntornoPruebas {

	/**
	 * Folder of the last node created; each call to crearNodo replaces it.
	 */
	public static File moCarpeta = null;

	public static PFC_BDGestion crearNodo(String psNombreNodo) throws Exception {
		moCarpeta = Files.createTempDirectory("pfc").toFile();
		// Must be set before the PFC_BDGestion below is built, so each node's Derby files stay in
		// its own folder.
		System.setProperty("derby.system.home", moCarpeta.getPath());
		PFC_Constantes.NODO_NOMBRE = psNombreNodo;
		// Ends with a separator, the same form PFC_SuperPeerTest builds for the SuperPeer's
		// documents.
		PFC_Constantes.DIRECTORIO = moCarpeta.getCanonicalPath() + File.separator + "documentos" + File.separator;
		PFC_BDGestion loGestionBD = new PFC_BDGestion();
		PFC_Constantes.crearConfiguracion(loGestionBD, false);
		return loGestionBD;
	}

	public static String leer(String psFichero) throws Exception {
		return new String(Files.readAllBytes(new File(psFichero).toPath()), "UTF-8");
	}

	/** Socket que entrega el mensaje como lo escribe PFC_Peer.enviarMensaje: tamanyo y bytes. */
	public static Socket socketConMensaje(PFC_Mensaje poMensaje) throws Exception {
		ByteArrayOutputStream loBytes = new ByteArrayOutputStream();
		DataOutputStream loSalida = new DataOutputStream(loBytes);
		byte[] lvbDatos = PFC_JxtaUtilidades.convertirObjectByteArray(poMensaje);
		// writeInt puts a 4-byte big-endian size before the bytes, so a reader using readInt gets
		// the size first.
		loSalida.writeInt(lvbDatos.length);
		loSalida.write(lvbDatos);
		// Never connected; only getInputStream is overridden. Each call returns a new stream from
		// the first byte.
		return new Socket() {
			public InputStream getInputStream() {
				return new ByteArrayInputStream(loBytes.toByteArray());
			}
		};
	}
}

package pfc.prototipo.jxta.superpeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Test;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.PFC_EntornoPruebas;
import pfc.prototipo.PFC_PanelConectarConexion;
import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaID;
import pfc.prototipo.jxta.PFC_Mensaje;
import pfc.prototipo.jxta.peer.PFC_Peer;

/**
 * Prueba de extremo a extremo sobre JXTA real (solo loopback): el SuperPeer en un proceso propio y un
 * peer que se conecta y envia como lo hace Connect (PFC_PanelConectarConexion).
 */
public class PFC_SuperPeerTest {

	private Process moSuperPeer = null;
	private PFC_Peer moPeer = null;

	@After
	public void parar() {
		if (moPeer != null)
			moPeer.pararServicio();
		if (moSuperPeer != null)
			moSuperPeer.destroyForcibly();
	}

	/** SuperPeer reiniciado; el peer conecta, sus NUEVO se guardan en el SuperPeer y recupera el documento de un peer ausente. */
	@Test(timeout = 300000)
	public void peerConectaYElSuperPeerGuardaYContesta() throws Exception {
		// The timeout of 300000 ms (5 minutes) covers two starts and three waits of up to 60 s
		// each.
		File loCarpeta = Files.createTempDirectory("pfc").toFile();
		File loDirSuperPeer = new File(loCarpeta, "superpeer");
		loDirSuperPeer.mkdirs();
		// Needs the basedir system property, with log4j.properties one folder above it.
		Files.copy(new File(System.getProperty("basedir"), "../log4j.properties").toPath(),
				new File(loDirSuperPeer, "log4j.properties").toPath(), StandardCopyOption.REPLACE_EXISTING);

		// Primer arranque: crea el grupo. Segundo arranque: lo encuentra en local
		arrancarSuperPeer(loDirSuperPeer);
		moSuperPeer.destroy();
		// Waits for the first process to exit, so the second start does not overlap its files.
		moSuperPeer.waitFor();
		arrancarSuperPeer(loDirSuperPeer);

		// Peer con su configuracion en la carpeta temporal (nombre nuevo: .cache/<nombre> en el directorio de trabajo)
		System.setProperty("derby.system.home", loCarpeta.getPath());
		// A new name on every run, so a cache left by an earlier run is not reused.
		PFC_Constantes.NODO_NOMBRE = PFC_Constantes.NODO_NOMBRE_PREFIJO + System.currentTimeMillis();
		PFC_Constantes.DIRECTORIO = loCarpeta.getCanonicalPath() + PFC_Constantes.DIRECTORIO;
		PFC_BDGestion loGestionBD = new PFC_BDGestion();
		PFC_Constantes.crearConfiguracion(loGestionBD, false);

		// Connect: el panel de conexion dentro de una ventana con su barra de estado
		PFC_PanelConectarConexion loPanel = new PFC_PanelConectarConexion(loGestionBD);
		// Same name and children as the main window's status bar, placed beside the panel in one
		// container.
		JPanel loEstado = new JPanel();
		loEstado.setName(PFC_Constantes.PANEL_ESTADO_NOMBRE);
		loEstado.add(new JLabel());
		loEstado.add(new JProgressBar());
		JPanel loVentana = new JPanel();
		loVentana.add(loEstado);
		loVentana.add(loPanel);
		moPeer = new PFC_Peer(loGestionBD, loPanel.new PFC_ConectarAccion());
		moPeer.ejecutaServicio();

		// NUEVO de un documento propio y de uno de otro peer que no esta conectado
		String lsOtroPeer = PFC_JxtaID.createPeerID("PFC_Nodo999", PFC_Constantes.GRUPO_TRABAJO_NOMBRE).toString();
		// Both NUEVO messages leave from this node. Only the owner differs, and the second
		// document belongs to a peer that never connects.
		moPeer.enviarMensajeGrupo(nuevo(PFC_Constantes.NODO_ID, "propio.xml", "<propio>1</propio>"));
		moPeer.enviarMensajeGrupo(nuevo(lsOtroPeer, "ajeno.xml", "<ajeno>2</ajeno>"));
		String lsDirSuperPeer = new File(loDirSuperPeer, "documentos").getPath() + File.separator;
		// Multicast delivery is asynchronous, so the test waits for the files in the SuperPeer's
		// folder.
		esperar(new File(PFC_Constantes.componeNomDocFisico(lsDirSuperPeer, PFC_Constantes.NODO_ID, "propio.xml")), null);
		esperar(new File(PFC_Constantes.componeNomDocFisico(lsDirSuperPeer, lsOtroPeer, "ajeno.xml")), null);

		// PETICION_ACTUALIZACION: AVISO_ALTA del documento ajeno, PETICION_ALTA contestada por el SuperPeer
		PFC_Mensaje loPeticion = new PFC_Mensaje(PFC_Constantes.NODO_ID, PFC_Mensaje.TIPO_PETICION_ACTUALIZACION);
		loPeticion.setDocumentos(loGestionBD.obtenerMisNoDocumentos(PFC_Constantes.NODO_ID));
		// The assertions follow with no wait, so they rely on the reply and the PETICION_ALTA
		// round trip being finished when this call returns.
		moPeer.enviarMensaje(loPeticion, null);

		assertEquals(lsOtroPeer, loGestionBD.obtenerDocumento(PFC_Constantes.componeIdDoc(lsOtroPeer, "ajeno.xml"))[3]);
		String lsAjeno = PFC_Constantes.componeNomDocFisico(PFC_Constantes.DIRECTORIO, lsOtroPeer, "ajeno.xml");
		assertTrue(PFC_EntornoPruebas.leer(lsAjeno).contains("<ajeno>2</ajeno>"));
	}

	private static PFC_Mensaje nuevo(String psPropietario, String psNombre, String psContenido) throws Exception {
		PFC_Mensaje loMensaje = new PFC_Mensaje(PFC_Constantes.NODO_ID, PFC_Mensaje.TIPO_NUEVO);
		loMensaje.setNombreDocumento(psNombre);
		loMensaje.setIdDocumento(PFC_Constantes.componeIdDoc(psPropietario, psNombre));
		loMensaje.setFechaDocumento(new Date(System.currentTimeMillis()));
		loMensaje.setPropietario(psPropietario);
		loMensaje.setContenido(psContenido.getBytes("UTF-8"));
		return loMensaje;
	}

	private void arrancarSuperPeer(File poDirectorio) throws Exception {
		File loSalida = new File(poDirectorio, "salida.txt");
		// Same JVM and classpath, plus the agent named by the pfc.agente property. It runs in its
		// own folder, with its output sent to salida.txt.
		moSuperPeer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-javaagent:" + System.getProperty("pfc.agente"), "-cp", System.getProperty("java.class.path"),
				PFC_SuperPeer.class.getName()).directory(poDirectorio).redirectErrorStream(true).redirectOutput(loSalida).start();
		// This text must match the SuperPeer's log line exactly, or every start waits the full 60
		// s and fails.
		esperar(loSalida, "Canal Unicast del SuperPeer<PFC_SuperPeer> se queda a la espera");
	}

	/** Espera hasta 60 s a que exista el fichero y, si se indica, a que contenga el texto. */
	private static void esperar(File poFichero, String psTexto) throws Exception {
		// 120 checks of 500 ms each give 60 s.
		for (int i = 0; i < 120; i++) {
			// Reads the whole file on every check, using the default charset.
			if (poFichero.exists() && (psTexto == null || new String(Files.readAllBytes(poFichero.toPath())).contains(psTexto)))
				return;
			Thread.sleep(500);
		}
		throw new AssertionError("No aparece " + poFichero + (psTexto == null ? "" : " con <" + psTexto + ">"));
	}
}

/*
 * Feeds messages straight into the private tratarMensaje methods of the peer's multicast and
 * unicast handlers by reflection, without starting JXTA. The handlers are built with null as the
 * first argument and the shared database from PFC_EntornoPruebas. The multicast handler receives
 * serialized bytes; the unicast one receives a socket that delivers the length-prefixed message
 * and returns its reply.
 */
package pfc.prototipo.jxta.peer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.sql.Date;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.PFC_EntornoPruebas;
import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaID;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;
import pfc.prototipo.jxta.PFC_Mensaje;
import pfc.prototipo.xml.PFC_GestorXML;

/** Mensajes recibidos por el peer conectado, tratados por sus gestores de los canales multicast y unicast. */
public class PFC_RecepcionMensajesTest {

	private static PFC_BDGestion moGestionBD = null;
	private static String msOtroPeer = null;

	@BeforeClass
	public static void crearNodo() throws Exception {
		moGestionBD = PFC_EntornoPruebas.crearNodo("PFC_Nodo1");
		// The peer id is derived from another node name and the group name, so the messages look
		// like they come from a different peer.
		msOtroPeer = PFC_JxtaID.createPeerID("PFC_Nodo2", PFC_Constantes.GRUPO_TRABAJO_NOMBRE).toString();
	}

	/** Multicast de otro peer: NUEVO, CAMBIO (dentro de ENVIO_ACTUALIZACIONES) y BAJA; los mensajes propios se descartan. */
	@Test
	public void multicastNuevoCambioYBajaDeOtroPeer() throws Exception {
		String lsIdDoc = PFC_Constantes.componeIdDoc(msOtroPeer, "notas.xml");
		String lsFichero = PFC_Constantes.componeNomDocFisico(PFC_Constantes.DIRECTORIO, msOtroPeer, "notas.xml");
		PFC_PGestorComunicacionMC loGestor = new PFC_PGestorComunicacionMC(null, moGestionBD);

		// A NUEVO carries the id, name, owner, date and content bytes. Receiving it writes the
		// file and a row whose index 3 is the owner.
		PFC_Mensaje loNuevo = new PFC_Mensaje(msOtroPeer, PFC_Mensaje.TIPO_NUEVO);
		loNuevo.setIdDocumento(lsIdDoc);
		loNuevo.setNombreDocumento("notas.xml");
		loNuevo.setPropietario(msOtroPeer);
		loNuevo.setFechaDocumento(new Date(1000));
		loNuevo.setContenido("<notas><a>1</a></notas>".getBytes("UTF-8"));
		recibirMulticast(loGestor, loNuevo);
		assertEquals(msOtroPeer, moGestionBD.obtenerDocumento(lsIdDoc)[3]);
		assertTrue(PFC_EntornoPruebas.leer(lsFichero).contains("<a>1</a>"));

		// The CAMBIO is built without a sender, with its origin set separately, and reaches the
		// handler only inside an ENVIO_ACTUALIZACIONES envelope.
		PFC_Mensaje loCambio = new PFC_Mensaje(PFC_Mensaje.TIPO_CAMBIO);
		loCambio.setPeerOrigen(msOtroPeer);
		loCambio.setIdDocumento(lsIdDoc);
		loCambio.setFechaDocumento(new Date(2000));
		Vector loCambios = new Vector();
		// One change row: path, operation 'M', new element content and order number.
		loCambios.add(new String[] { "/notas/a[1]", "M", "<a>2</a>", "1" });
		loCambio.setCambio(loCambios);
		PFC_Mensaje loEnvio = new PFC_Mensaje(msOtroPeer, PFC_Mensaje.TIPO_ENVIO_ACTUALIZACIONES);
		loEnvio.addActualizacion(loCambio);
		recibirMulticast(loGestor, loEnvio);
		assertTrue(PFC_EntornoPruebas.leer(lsFichero).contains("<a>2</a>"));
		// Index 2 of the document row holds the date as a long, here moved from 1000 to the 2000
		// of the CAMBIO.
		assertEquals(2000L, moGestionBD.obtenerDocumento(lsIdDoc)[2]);

		// A BAJA whose sender is this node is discarded, so the document must still exist.
		PFC_Mensaje loPropio = new PFC_Mensaje(PFC_Constantes.NODO_ID, PFC_Mensaje.TIPO_BAJA);
		loPropio.setIdDocumento(lsIdDoc);
		recibirMulticast(loGestor, loPropio);
		assertNotNull(moGestionBD.obtenerDocumento(lsIdDoc));

		// A BAJA from the other peer removes both the row and the file.
		PFC_Mensaje loBaja = new PFC_Mensaje(msOtroPeer, PFC_Mensaje.TIPO_BAJA);
		loBaja.setIdDocumento(lsIdDoc);
		recibirMulticast(loGestor, loBaja);
		assertNull(moGestionBD.obtenerDocumento(lsIdDoc));
		assertFalse(new File(lsFichero).exists());
	}

	/** Unicast PETICION_ALTA de otro peer: se contesta con el documento propio. */
	@Test
	public void unicastPeticionAltaSeContestaConElDocumento() throws Exception {
		String lsIdDoc = PFC_Constantes.componeIdDoc(PFC_Constantes.NODO_ID, "propio.xml");
		// The document must exist both in the database and on disk for the reply to carry its data
		// and content.
		moGestionBD.guardarDocumento(lsIdDoc, PFC_Constantes.NODO_ID, "propio.xml", PFC_Constantes.DIRECTORIO, new Date(3000));
		PFC_GestorXML.crearXML("<propio>1</propio>",
				PFC_Constantes.componeNomDocFisico(PFC_Constantes.DIRECTORIO, PFC_Constantes.NODO_ID, "propio.xml"));

		PFC_Mensaje loPeticion = new PFC_Mensaje(PFC_Mensaje.TIPO_PETICION_ALTA);
		loPeticion.setIdDocumento(lsIdDoc);
		loPeticion.setPeerOrigen(msOtroPeer);
		// The socket delivers the request as an int length followed by the serialized bytes.
		Socket loSocket = PFC_EntornoPruebas.socketConMensaje(loPeticion);

		Method loTratar = PFC_PGestorComunicacion.class.getDeclaredMethod("tratarMensaje", Socket.class);
		loTratar.setAccessible(true);
		// The value returned by tratarMensaje is the reply that is checked below.
		PFC_Mensaje loRespuesta = (PFC_Mensaje) loTratar.invoke(new PFC_PGestorComunicacion(null, moGestionBD), loSocket);

		assertEquals(PFC_Mensaje.TIPO_RESPUESTA_ALTA, loRespuesta.getTipoMensaje());
		assertEquals(lsIdDoc, loRespuesta.getIdDocumento());
		assertEquals("propio.xml", loRespuesta.getNombreDocumento());
		assertEquals(PFC_Constantes.NODO_ID, loRespuesta.getPropietario());
		// The reply keeps the stored date of 3000 ms.
		assertEquals(3000L, loRespuesta.getFechaDocumento().getTime());
		assertTrue(new String(loRespuesta.getContenido(), "UTF-8").contains("<propio>1</propio>"));
	}

	/**
	 * The multicast path takes the serialized message bytes, not a socket.
	 */
	private static void recibirMulticast(PFC_PGestorComunicacionMC poGestor, PFC_Mensaje poMensaje) throws Exception {
		Method loTratar = PFC_PGestorComunicacionMC.class.getDeclaredMethod("tratarMensaje", byte[].class);
		loTratar.setAccessible(true);
		loTratar.invoke(poGestor, PFC_JxtaUtilidades.convertirObjectByteArray(poMensaje));
	}
}

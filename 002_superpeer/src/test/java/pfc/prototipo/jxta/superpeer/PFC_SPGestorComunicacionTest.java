/*
 * Checks the SuperPeer's record of the group through its multicast and unicast handlers, reached
 * by reflection without starting JXTA. A NUEVO and a CAMBIO from node 1 are stored. Node 2 then
 * sends PETICION_ACTUALIZACION with the documents it holds and the date of each, and the reply
 * lists a BAJA for each document the SuperPeer no longer has and the change rows after the given
 * date. A final BAJA removes the document, its change rows and its file.
 */
package pfc.prototipo.jxta.superpeer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.PFC_EntornoPruebas;
import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaID;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;
import pfc.prototipo.jxta.PFC_Mensaje;

/** Registro del grupo en el SuperPeer y sus respuestas, a traves de sus gestores de los canales multicast y unicast. */
public class PFC_SPGestorComunicacionTest {

	/** NUEVO y CAMBIO (en ENVIO_ACTUALIZACIONES) se guardan; PETICION_ACTUALIZACION devuelve bajas y cambios desde la fecha del peer; BAJA lo borra todo. */
	@Test
	public void registroDelGrupoYRespuestaALaPeticionDeActualizacion() throws Exception {
		// The node is created under the SuperPeer name prefix, with its own temporary database and
		// documents folder.
		PFC_BDGestion loGestionBD = PFC_EntornoPruebas.crearNodo(PFC_Constantes.SUPERPEER_NOMBRE_PREFIJO);
		String lsNodo1 = PFC_JxtaID.createPeerID("PFC_Nodo1", PFC_Constantes.GRUPO_TRABAJO_NOMBRE).toString();
		String lsNodo2 = PFC_JxtaID.createPeerID("PFC_Nodo2", PFC_Constantes.GRUPO_TRABAJO_NOMBRE).toString();
		String lsIdDoc = PFC_Constantes.componeIdDoc(lsNodo1, "notas.xml");
		// Documents of other peers are stored under the SuperPeer's directory, in a file whose
		// name is built from the owner and the document name.
		File loFichero = new File(PFC_Constantes.componeNomDocFisico(PFC_Constantes.DIRECTORIO, lsNodo1, "notas.xml"));
		PFC_SPGestorComunicacionMC loMulticast = new PFC_SPGestorComunicacionMC(null, loGestionBD);

		PFC_Mensaje loNuevo = new PFC_Mensaje(lsNodo1, PFC_Mensaje.TIPO_NUEVO);
		loNuevo.setIdDocumento(lsIdDoc);
		loNuevo.setNombreDocumento("notas.xml");
		loNuevo.setPropietario(lsNodo1);
		loNuevo.setFechaDocumento(new Date(1000));
		loNuevo.setContenido("<notas><a>1</a><b>2</b></notas>".getBytes("UTF-8"));
		recibirMulticast(loMulticast, loNuevo);
		assertTrue(loFichero.exists());

		// Cambios hechos sin conexion, como los da PFC_BDGestion.obtenerCambiosDocs
		Vector loCambios = new Vector();
		// Each row has a fifth field, a timestamp, as obtenerCambiosDocs returns. Here 1.5 s falls
		// between the alta at 1000 ms and the change at 2000 ms.
		loCambios.add(new String[] { "/notas/a[1]", "M", "<a>3</a>", "1", "1970-01-01 00:00:01.5" });
		loCambios.add(new String[] { "/notas/b[1]", "B", "", "2", "1970-01-01 00:00:01.5" });
		PFC_Mensaje loCambio = new PFC_Mensaje(PFC_Mensaje.TIPO_CAMBIO);
		loCambio.setPeerOrigen(lsNodo1);
		loCambio.setIdDocumento(lsIdDoc);
		loCambio.setFechaDocumento(new Date(2000));
		loCambio.setCambio(loCambios);
		PFC_Mensaje loEnvio = new PFC_Mensaje(lsNodo1, PFC_Mensaje.TIPO_ENVIO_ACTUALIZACIONES);
		loEnvio.addActualizacion(loCambio);
		recibirMulticast(loMulticast, loEnvio);
		// Index 2 of the document row moved to the CAMBIO's 2000 ms.
		assertEquals(2000L, loGestionBD.obtenerDocumento(lsIdDoc)[2]);

		// El nodo 2 tiene el documento con la fecha del alta y otro que el SuperPeer ya no tiene
		Hashtable loDocsNodo2 = new Hashtable();
		// Map from document id to owner, name and the timestamp of node 2's copy. "borrado" is not
		// known to the SuperPeer.
		loDocsNodo2.put(lsIdDoc, new String[] { lsNodo1, "notas.xml", new Timestamp(1000).toString() });
		loDocsNodo2.put("borrado", new String[] { lsNodo1, "borrado.xml", new Timestamp(1000).toString() });
		PFC_Mensaje loRespuesta = pedirActualizacion(loGestionBD, lsNodo2, loDocsNodo2);
		StringBuilder loResumen = new StringBuilder();
		for (Object loActualizacion : loRespuesta.getActualizaciones()) {
			PFC_Mensaje loMensaje = (PFC_Mensaje) loActualizacion;
			loResumen.append(loMensaje.getTipoMensaje()).append(" ").append(loMensaje.getIdDocumento()).append(" ");
			// A BAJA carries no change vector, so null is replaced by an empty one.
			for (Object loDato : loMensaje.getCambio() == null ? new Vector() : loMensaje.getCambio())
				loResumen.append(((String[]) loDato)[1]).append(((String[]) loDato)[0]).append(" ");
		}
		// Worked case: "borrado" is missing, so a BAJA comes first. Node 2's date of 1000 predates
		// both rows stamped 1.5 s, so a CAMBIO follows with M on a[1] and B on b[1].
		assertEquals("BAJA borrado CAMBIO " + lsIdDoc + " M/notas/a[1] B/notas/b[1] ", loResumen.toString());

		// Con la fecha del ultimo cambio no hay nada que actualizar
		loDocsNodo2.remove("borrado");
		// With the date of the latest change (2000 ms), nothing is newer.
		loDocsNodo2.put(lsIdDoc, new String[] { lsNodo1, "notas.xml", new Timestamp(2000).toString() });
		// No pending updates gives null, not an empty vector.
		assertNull(pedirActualizacion(loGestionBD, lsNodo2, loDocsNodo2).getActualizaciones());

		PFC_Mensaje loBaja = new PFC_Mensaje(lsNodo1, PFC_Mensaje.TIPO_BAJA);
		loBaja.setIdDocumento(lsIdDoc);
		recibirMulticast(loMulticast, loBaja);
		assertNull(loGestionBD.obtenerDocumento(lsIdDoc));
		// The BAJA also removes the document's modification rows, checked from date 0.
		assertTrue(loGestionBD.obtenerCambiosDocumento(lsIdDoc, PFC_Constantes.NOTIFICACION_MODIFICACION, new Date(0)).isEmpty());
		assertFalse(loFichero.exists());
	}

	private static void recibirMulticast(PFC_SPGestorComunicacionMC poGestor, PFC_Mensaje poMensaje) throws Exception {
		// The multicast handler receives the serialized message bytes.
		Method loTratar = PFC_SPGestorComunicacionMC.class.getDeclaredMethod("tratarMensaje", byte[].class);
		loTratar.setAccessible(true);
		loTratar.invoke(poGestor, PFC_JxtaUtilidades.convertirObjectByteArray(poMensaje));
	}

	/** PETICION_ACTUALIZACION recibida por el canal unicast; devuelve la respuesta del SuperPeer. */
	private static PFC_Mensaje pedirActualizacion(PFC_BDGestion poGestionBD, String psPeer, Hashtable poDocumentos) throws Exception {
		// The request carries only the sender and node 2's document map; the socket delivers it as
		// an int length followed by the bytes.
		PFC_Mensaje loPeticion = new PFC_Mensaje(psPeer, PFC_Mensaje.TIPO_PETICION_ACTUALIZACION);
		loPeticion.setDocumentos(poDocumentos);
		Socket loSocket = PFC_EntornoPruebas.socketConMensaje(loPeticion);
		Method loTratar = PFC_SPGestorComunicacion.class.getDeclaredMethod("tratarMensaje", Socket.class);
		loTratar.setAccessible(true);
		// The value returned by tratarMensaje is the SuperPeer's reply.
		return (PFC_Mensaje) loTratar.invoke(new PFC_SPGestorComunicacion(null, poGestionBD), loSocket);
	}
}

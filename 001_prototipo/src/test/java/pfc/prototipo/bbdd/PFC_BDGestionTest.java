/*
 * Tests PFC_BDGestion against a Derby database set up as on first start. The tests cover the
 * configuration values written and reloaded through System > Configure, the offline change queue,
 * and the rule on duplicate document names. One node is created for the class and shared by all
 * three tests.
 */
package pfc.prototipo.bbdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.PFC_EntornoPruebas;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;

public class PFC_BDGestionTest {

	private static PFC_BDGestion moGestionBD = null;

	@BeforeClass
	public static void crearNodo() throws Exception {
		moGestionBD = PFC_EntornoPruebas.crearNodo("PFC_Nodo1");
	}

	/** System > Configure: comprobaciones de IP y puerto, y los nuevos valores guardados en la base de datos. */
	@Test
	public void configurarValidaIpYPuertoYGuardaLosCambios() throws Exception {
		assertTrue(PFC_Constantes.validarIP("127.0.0.1"));
		assertTrue(PFC_Constantes.validarIP("10.20.300.4"));
		assertFalse(PFC_Constantes.validarIP(""));
		assertFalse(PFC_Constantes.validarIP("127.0.0"));
		assertFalse(PFC_Constantes.validarIP("127.0.0.1234"));
		assertFalse(PFC_Constantes.validarIP("a.b.c.d"));

		assertTrue(PFC_Constantes.validarPuerto("9717"));
		assertTrue(PFC_Constantes.validarPuerto("9701"));
		// A null port is rejected, not thrown on; 9710, 9817 and the five-digit value fail while
		// 9701 and 9717 pass.
		assertFalse(PFC_Constantes.validarPuerto(null));
		assertFalse(PFC_Constantes.validarPuerto("9710"));
		assertFalse(PFC_Constantes.validarPuerto("9817"));
		assertFalse(PFC_Constantes.validarPuerto("97171"));

		// Each modificar call writes to the database, and cargaConfiguracion copies the stored
		// values into the PFC_Constantes static fields.
		moGestionBD.modificarDirectorio("/tmp/otros/");
		moGestionBD.modificarSuperPeerIP("127.0.0.2");
		moGestionBD.modificarSuperPeerPuerto("9718");
		// A stored "S" loads as CAMBIO_CONFIGURACION = true.
		moGestionBD.modificarCambio("S");

		moGestionBD.cargaConfiguracion();
		assertEquals("/tmp/otros/", PFC_Constantes.DIRECTORIO);
		assertEquals("127.0.0.2", PFC_Constantes.SUPERPEER_IP);
		assertEquals("9718", PFC_Constantes.SUPERPEER_PUERTO);
		assertTrue(PFC_Constantes.CAMBIO_CONFIGURACION);
	}

	/** Cola de cambios hechos sin conexion: altas, bajas y modificaciones agrupadas por documento en su orden. */
	@Test
	public void colaDeCambiosPendientes() throws Exception {
		Date loFecha = new Date(System.currentTimeMillis());
		moGestionBD.guardarDocumento("N1_alta", "nodo1", "alta.xml", "/ruta/", loFecha);
		// The alta row is joined with the document saved above, which is where obtenerCambiosAlta
		// gets the name and path at indexes 1 and 2.
		moGestionBD.altaNotificacion("N1_alta", PFC_Constantes.NOTIFICACION_ALTA, loFecha, null, null, null, null);
		// Varias en el mismo milisegundo (p. ej. al borrar documentos seguidos): ninguna se pierde
		for (int i = 0; i < 100; i++)
			moGestionBD.altaNotificacion("N1_baja" + i, PFC_Constantes.NOTIFICACION_BAJA, loFecha, null, null, null, null);
		// Modification rows carry the node path, the operation, the new content and an order
		// number.
		moGestionBD.altaNotificacion("N1_mod", "M", loFecha, "/r/a[1]", "M", "<a>1</a>", "1");
		moGestionBD.altaNotificacion("N1_mod", "M", loFecha, "/r/b[1]", "A", "<b>2</b>", "2");
		moGestionBD.altaNotificacion("N1_otro", "M", loFecha, "/s/c[1]", "B", "", "1");

		Vector loAltas = moGestionBD.obtenerCambiosAlta();
		assertEquals(1, loAltas.size());
		String[] lvsAlta = (String[]) loAltas.get(0);
		assertEquals("N1_alta", lvsAlta[0]);
		assertEquals("alta.xml", lvsAlta[1]);
		assertEquals("/ruta/", lvsAlta[2]);
		// Compared to the second: integer division by 1000 drops the milliseconds from both sides.
		assertEquals(loFecha.getTime() / 1000, PFC_JxtaUtilidades.obtenerFecha(lvsAlta[3]).getTime() / 1000);
		// All 100 bajas with the same timestamp are kept.
		assertEquals(100, moGestionBD.obtenerCambiosBaja().size());
		assertTrue(((String[]) moGestionBD.obtenerCambiosBaja().get(0))[0].startsWith("N1_baja"));
		assertTrue(moGestionBD.existeAltaPendiente("N1_alta"));
		// Only a document with an 'A' row counts as a pending alta; N1_mod has only 'M' rows.
		assertFalse(moGestionBD.existeAltaPendiente("N1_mod"));

		Hashtable loDocs = moGestionBD.obtenerCambiosDocs();
		// Modifications are grouped by document id: N1_mod and N1_otro.
		assertEquals(2, loDocs.size());
		Vector loCambios = (Vector) loDocs.get("N1_mod");
		assertEquals(2, loCambios.size());
		// Order within a document is kept: the second row inserted for N1_mod is at index 1.
		String[] lvsCambio = (String[]) loCambios.get(1);
		assertEquals("/r/b[1]", lvsCambio[0]);
		assertEquals("A", lvsCambio[1]);
		assertEquals("<b>2</b>", lvsCambio[2]);
		assertEquals("2", lvsCambio[3]);
		assertEquals(1, ((Vector) loDocs.get("N1_otro")).size());

		// With an id, only that document's rows are removed; with null, the whole queue is
		// emptied.
		moGestionBD.eliminarCambios("N1_mod");
		assertEquals(1, moGestionBD.obtenerCambiosDocs().size());
		moGestionBD.eliminarCambios(null);
		assertTrue(moGestionBD.obtenerCambiosAlta().isEmpty());
		assertTrue(moGestionBD.obtenerCambiosBaja().isEmpty());
		assertTrue(moGestionBD.obtenerCambiosDocs().isEmpty());
	}

	/** Un documento con el nombre de otro del mismo propietario no se da de alta; de otro propietario si. */
	@Test
	public void guardarDocumentoRechazaNombreRepetidoDelMismoPropietario() throws Exception {
		Date loFecha = new Date(System.currentTimeMillis());
		moGestionBD.guardarDocumento("N1_doc", "nodo1", "doc.xml", "/ruta/", loFecha);
		try {
			// Same owner and same name: the call must throw and leave no N1_doc2 row.
			moGestionBD.guardarDocumento("N1_doc2", "nodo1", "doc.xml", "/ruta/", loFecha);
			fail("Se ha dado de alta un documento repetido");
		} catch (Exception e) {
			assertEquals(null, moGestionBD.obtenerDocumento("N1_doc2"));
		}
		moGestionBD.guardarDocumento("N2_doc", "nodo2", "doc.xml", "/ruta/", loFecha);
		// A different owner may reuse the name; index 3 of the document row is the owner.
		assertEquals("nodo2", moGestionBD.obtenerDocumento("N2_doc")[3]);
	}
}

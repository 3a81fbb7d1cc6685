/*
 * Checks that PFC_Constantes.crearConfiguracion, run on an empty database, creates the
 * CONFIGURACION, DOCUMENTOS and DOC_CAMBIOS tables, a documentos folder and JXTA-style
 * identifiers. It then checks that cargarConfiguracion on a fresh PFC_BDGestion reads the same
 * values back. The static fields are blanked between the two phases, so the final equalities hold
 * only if loading restored them.
 */
package pfc.prototipo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import pfc.prototipo.bbdd.PFC_BDGestion;

public class PFC_ConstantesTest {

	/** Primer arranque: crea tablas, IDs y carpeta documentos; el siguiente arranque carga lo mismo. */
	@Test
	public void primerArranqueCreaLaConfiguracionYElSiguienteLaCarga() throws Exception {
		File loCarpeta = Files.createTempDirectory("pfc").toFile();
		// Set before the first PFC_BDGestion is built so that the Derby database is created under
		// the new temporary folder.
		System.setProperty("derby.system.home", loCarpeta.getPath());
		PFC_Constantes.NODO_NOMBRE = "PFC_Nodo1";
		// The existing DIRECTORIO value is appended to the temporary path, not replaced, which is
		// why the documentos folder checked below sits under loCarpeta.
		PFC_Constantes.DIRECTORIO = loCarpeta.getCanonicalPath() + PFC_Constantes.DIRECTORIO;

		PFC_BDGestion loPrimero = new PFC_BDGestion();
		// Precondition: with no configuration table, crearConfiguracion takes the first-start
		// path.
		assertFalse(loPrimero.existeTabla(PFC_Constantes.TABLA_CONFIGURACION));
		PFC_Constantes.crearConfiguracion(loPrimero, false);

		assertTrue(loPrimero.existeTabla("CONFIGURACION"));
		assertTrue(loPrimero.existeTabla("DOCUMENTOS"));
		assertTrue(loPrimero.existeTabla("DOC_CAMBIOS"));
		assertTrue(new File(loCarpeta, "documentos").isDirectory());
		assertTrue(PFC_Constantes.NODO_ID.startsWith("urn:jxta:uuid-"));
		// Values are saved before blanking so that the loaded ones can be compared against them.
		String[] lvsCreados = { PFC_Constantes.NODO_ID, PFC_Constantes.PIPE_MULTICAST_ID, PFC_Constantes.PIPE_UNICAST_ID,
				PFC_Constantes.DIRECTORIO };

		PFC_Constantes.NODO_NOMBRE = PFC_Constantes.NODO_ID = PFC_Constantes.PIPE_MULTICAST_ID = "";
		PFC_Constantes.PIPE_UNICAST_ID = PFC_Constantes.DIRECTORIO = "";
		PFC_Constantes.cargarConfiguracion(new PFC_BDGestion());

		assertEquals("PFC_Nodo1", PFC_Constantes.NODO_NOMBRE);
		assertEquals(lvsCreados[0], PFC_Constantes.NODO_ID);
		assertEquals(lvsCreados[1], PFC_Constantes.PIPE_MULTICAST_ID);
		assertEquals(lvsCreados[2], PFC_Constantes.PIPE_UNICAST_ID);
		assertEquals(lvsCreados[3], PFC_Constantes.DIRECTORIO);
		assertFalse(PFC_Constantes.CAMBIO_CONFIGURACION);
	}
}

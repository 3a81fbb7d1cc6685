package pfc.prototipo.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import pfc.prototipo.jxta.peer.PFC_PeerComun;

public class PFC_GestorXMLTest {

	@Rule
	public TemporaryFolder moCarpeta = new TemporaryFolder();

	private static final String ORIGINAL = "<r><a>1</a><b>2</b><c>3</c><f><g>5</g><g>6</g></f><i><j>1</j></i><h>7</h><h>8</h></r>";

	/** Cambio de texto y de atributos, de un nieto, alta, baja de un hermano y de los hijos, numerados en orden: aplicadas a una copia dan el editado. */
	@Test
	public void diferenciasAplicadasAUnaCopiaDanElDocumentoEditado() throws Exception {
		// Compared with ORIGINAL: a and j change text, b gains an attribute, f loses both g, c and
		// h[2] go, and d is new.
		String lsEditado = "<r><a>9</a><b x=\"1\">2</b><f/><i><j>0</j></i><h>7</h><d><e>4</e></d></r>";
		String lsOriginal = moCarpeta.newFile("original.xml").getPath();
		String lsCopia = moCarpeta.newFile("copia.xml").getPath();
		PFC_GestorXML.crearXML(ORIGINAL, lsOriginal);
		PFC_GestorXML.crearXML(ORIGINAL, lsCopia);

		Vector loCambios = PFC_GestorXML.detectarDiferencias(lsOriginal, lsEditado);

		StringBuilder loResumen = new StringBuilder();
		for (Object loCambio : loCambios) {
			String[] lvsCambio = (String[]) loCambio;
			loResumen.append(lvsCambio[3]).append(lvsCambio[1]).append(lvsCambio[0]).append(" ");
		}
		// Sibling deletions run from last to first (g[2] before g[1]), so deleting one does not
		// shift the index of the next.
		assertEquals("1M/r/a[1] 2M/r/b[1] 3B/r/f[1]/g[2] 4B/r/f[1]/g[1] 5M/r/i[1]/j[1] 6B/r/h[2] 7A/r/d[1] 8B/r/c[1] ",
				loResumen.toString());

		PFC_PeerComun.grabarCambiosRecibidos(lsCopia, loCambios);
		// Both files go through crearXML and cargarXML the same way before comparing, so any
		// formatting difference from that step cannot break the test.
		PFC_GestorXML.crearXML(lsEditado, lsOriginal);
		assertEquals(PFC_GestorXML.cargarXML(lsOriginal), PFC_GestorXML.cargarXML(lsCopia));
	}

	/** No se permite cambiar el nombre del elemento raiz. */
	@Test
	public void cambiarElNombreDeLaRaizNoDaDiferencias() throws Exception {
		String lsOriginal = moCarpeta.newFile("original.xml").getPath();
		PFC_GestorXML.crearXML(ORIGINAL, lsOriginal);
		// A renamed root gives null, not an empty list.
		assertNull(PFC_GestorXML.detectarDiferencias(lsOriginal, "<s><a>1</a></s>"));
	}

	/** Un documento que no esta, o un nodo que no esta, no dan una lista vacia ni un cambio aplicado: se avisa del fallo. */
	@Test
	public void losFallosAlCompararOAplicarCambiosSeAvisan() throws Exception {
		String lsOriginal = moCarpeta.newFile("original.xml").getPath();
		PFC_GestorXML.crearXML(ORIGINAL, lsOriginal);
		// Each call must throw. An empty result or a silent no-op would hide the failure.
		assertThrows(Exception.class, () -> PFC_GestorXML.detectarDiferencias(lsOriginal + ".no", ORIGINAL));
		assertThrows(Exception.class, () -> PFC_GestorXML.eliminarNodo("/r/z[1]", lsOriginal));
		assertThrows(Exception.class, () -> PFC_GestorXML.crearNodo("/r/z[1]/y[1]", lsOriginal, "<y/>"));
		assertThrows(Exception.class, () -> PFC_GestorXML.modificarNodo("/r/z[1]", lsOriginal, "<z/>"));
	}
}

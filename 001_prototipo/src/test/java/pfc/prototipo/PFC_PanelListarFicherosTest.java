/*
 * Drives PFC_PanelListarFicheros through its own private Swing components, reached by reflection,
 * to check New, Save and Delete and the pending-change queue they leave in PFC_BDGestion. One node
 * and database are shared by every test in the class. Before each test, a Swing Timer answers each
 * dialog the panel opens and records its message, so the assertions can check which notice
 * appeared. When the alta 'A' is still pending, a save queues no 'M' rows. Once it is cleared,
 * saves queue diff rows and Delete queues a 'B' and drops that document's 'M' rows.
 */
package pfc.prototipo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import pfc.prototipo.bbdd.PFC_BDGestion;

/** Files > New y Files > List (Save, Delete) sin conexion, a traves del propio panel (necesita pantalla). */
public class PFC_PanelListarFicherosTest {

	/**
	 * Shared by all tests in the class, so a test that needs an empty queue clears it with
	 * eliminarCambios(null).
	 */
	private static PFC_BDGestion moGestionBD = null;
	private final Vector<String> moAvisos = new Vector<String>();
	private Timer moRespuestas = null;

	@BeforeClass
	public static void crearNodo() throws Exception {
		moGestionBD = PFC_EntornoPruebas.crearNodo("PFC_Nodo1");
		// Makes the panel treat every action as done offline unless a test switches this on.
		PFC_Constantes.ESTOY_CONECTADO = false;
	}

	/** Contesta Yes/OK a cada aviso del panel y guarda su texto (en la pasada siguiente a la que lo ve abierto). */
	@Before
	public void contestarAvisos() {
		// Dialogs seen showing on the previous tick. A dialog is recorded on the first tick it is
		// seen and answered on the next tick that still finds it showing.
		Vector<Window> loVistos = new Vector<Window>();
		moRespuestas = new Timer(50, e -> {
			for (Window loVentana : Window.getWindows()) {
				if (loVentana instanceof JDialog && loVentana.isShowing() && !loVistos.contains(loVentana)) {
					loVistos.add(loVentana);
				} else if (loVentana instanceof JDialog && loVentana.isShowing()) {
					loVistos.remove(loVentana);
					// Relies on the dialog's first content component being the JOptionPane that
					// the panel showed.
					JOptionPane loAviso = (JOptionPane) ((JDialog) loVentana).getContentPane().getComponent(0);
					moAvisos.add(String.valueOf(loAviso.getMessage()));
					// YES_OPTION has the same value as OK_OPTION in Swing, so this one value both
					// confirms questions and dismisses plain notices.
					loAviso.setValue(JOptionPane.YES_OPTION);
				}
			}
		});
		moRespuestas.start();
	}

	@After
	public void pararRespuestas() {
		// Stopped after each test; the next test gets a new timer and an empty loVistos.
		moRespuestas.stop();
	}

	@Test
	public void nuevoGuardarYBorrarSinConexion() throws Exception {
		// The id and physical file name are built from the node id and the name, and the
		// assertions look the document up by them.
		String lsIdDoc = PFC_Constantes.componeIdDoc(PFC_Constantes.NODO_ID, "notas.xml");
		String lsFichero = PFC_Constantes.componeNomDocFisico(PFC_Constantes.DIRECTORIO, PFC_Constantes.NODO_ID, "notas.xml");

		// New: fichero, fila y alta 'A' pendiente
		PFC_PanelListarFicheros loNuevo = new PFC_PanelListarFicheros(moGestionBD, true, null);
		guardar(loNuevo, "notas.xml", "<notas><a>1</a></notas>");
		assertTrue(new File(lsFichero).exists());
		assertNotNull(moGestionBD.obtenerDocumento(lsIdDoc));
		assertTrue(moGestionBD.existeAltaPendiente(lsIdDoc));

		// List > Save con la 'A' pendiente: se guarda el fichero, sin cambios 'M' pendientes
		PFC_PanelListarFicheros loLista = new PFC_PanelListarFicheros(moGestionBD, false, null);
		// A row must be selected so that Save and Delete on the list panel act on this document.
		seleccionar(loLista, "notas.xml");
		guardar(loLista, "notas.xml", "<notas><a>2</a></notas>");
		assertEquals(PFC_Constantes.AVISO_OK_MODIFICAR_DOCUMENTO, moAvisos.lastElement());
		assertTrue(PFC_EntornoPruebas.leer(lsFichero).contains("<a>2</a>"));
		// While the alta 'A' is still pending, the edit only rewrites the file and queues no 'M'
		// rows.
		assertTrue(moGestionBD.obtenerCambiosDocs().isEmpty());

		// Sin la 'A' pendiente (ya enviada al conectar): las diferencias quedan como cambios 'M'
		moGestionBD.eliminarCambios(null);
		guardar(loLista, "notas.xml", "<notas><a>3</a><b>4</b></notas>");
		// Going from <a>2</a> to <a>3</a><b>4</b> gives two rows: the change to a, then the
		// addition of b, whose path is at index 0.
		Vector loCambios = (Vector) moGestionBD.obtenerCambiosDocs().get(lsIdDoc);
		assertEquals(2, loCambios.size());
		assertEquals("/notas/b[1]", ((String[]) loCambios.get(1))[0]);

		// Delete: baja 'B' pendiente; sus cambios 'M' ya no se envian
		int liAvisos = moAvisos.size();
		((JButton) campo(loLista, "moBotonEliminar")).doClick();
		// The first notice after the click is the delete confirmation, which the timer answers
		// Yes.
		assertEquals(PFC_Constantes.AVISO_CONFIRMAR_BORRAR_DOCUMENTO, moAvisos.get(liAvisos));
		assertFalse(new File(lsFichero).exists());
		assertNull(moGestionBD.obtenerDocumento(lsIdDoc));
		assertEquals(lsIdDoc, ((String[]) moGestionBD.obtenerCambiosBaja().get(0))[0]);
		assertTrue(moGestionBD.obtenerCambiosDocs().isEmpty());

		// New y Delete sin conectar: se descarta el alta pendiente
		guardar(loNuevo, "otro.xml", "<otro/>");
		// A new list panel is built so that its table includes otro.xml.
		loLista = new PFC_PanelListarFicheros(moGestionBD, false, null);
		seleccionar(loLista, "otro.xml");
		((JButton) campo(loLista, "moBotonEliminar")).doClick();
		// Deleting a document whose alta was never sent discards the 'A' and queues no 'B', so the
		// count stays at the single earlier baja.
		assertFalse(moGestionBD.existeAltaPendiente(PFC_Constantes.componeIdDoc(PFC_Constantes.NODO_ID, "otro.xml")));
		assertEquals(1, moGestionBD.obtenerCambiosBaja().size());
	}

	/** Conectado pero sin poder enviar al grupo: como el alta, las modificaciones y la baja quedan pendientes. */
	@Test
	public void conectadoSinEnvioLosCambiosQuedanPendientes() throws Exception {
		String lsIdDoc = PFC_Constantes.componeIdDoc(PFC_Constantes.NODO_ID, "envio.xml");
		moGestionBD.eliminarCambios(null);
		// No group can be reached in the test, so each send fails and the panel shows the
		// corresponding error notice.
		PFC_Constantes.ESTOY_CONECTADO = true;
		try {
			guardar(new PFC_PanelListarFicheros(moGestionBD, true, null), "envio.xml", "<envio><a>1</a></envio>");
			assertEquals(PFC_Constantes.AVISO_ERROR_INFORMAR_GRUPO_ALTA, moAvisos.lastElement());
			assertTrue(moGestionBD.existeAltaPendiente(lsIdDoc));
			// Clearing the queue stands for the alta having been sent, so the next save produces
			// 'M' rows.
			moGestionBD.eliminarCambios(null); // el alta ya se envio al conectar de nuevo

			PFC_PanelListarFicheros loLista = new PFC_PanelListarFicheros(moGestionBD, false, null);
			seleccionar(loLista, "envio.xml");
			guardar(loLista, "envio.xml", "<envio><a>2</a></envio>");
			assertEquals(PFC_Constantes.AVISO_ERROR_INFORMAR_GRUPO_MODIFICAR, moAvisos.lastElement());
			// Changing only <a> gives one 'M' row.
			assertEquals(1, ((Vector) moGestionBD.obtenerCambiosDocs().get(lsIdDoc)).size());

			((JButton) campo(loLista, "moBotonEliminar")).doClick();
			assertEquals(PFC_Constantes.AVISO_ERROR_INFORMAR_GRUPO_BAJA, moAvisos.lastElement());
			assertEquals(lsIdDoc, ((String[]) moGestionBD.obtenerCambiosBaja().get(0))[0]);
			assertTrue(moGestionBD.obtenerCambiosDocs().isEmpty());
		} finally {
			// Restored in finally so that the other tests run offline with an empty queue, even if
			// an assertion fails.
			PFC_Constantes.ESTOY_CONECTADO = false;
			moGestionBD.eliminarCambios(null);
		}
	}

	/** New rechaza nombre vacio, largo, corto o sin .xml, contenido vacio, XML mal formado y nombre repetido. */
	@Test
	public void nuevoRechazaNombreYContenidoNoValidos() throws Exception {
		PFC_PanelListarFicheros loNuevo = new PFC_PanelListarFicheros(moGestionBD, true, null);
		// Each case is name, content and expected notice. The second name has 33 characters and
		// fails the length check; ".xml" and "notas.txt" fail the name check.
		String[][] lvsCasos = { { "", "<a/>", PFC_Constantes.AVISO_NOMBRE_DOCUMENTO },
				{ "nombre_de_mas_de_treinta_cars.xml", "<a/>", PFC_Constantes.AVISO_ERROR_LON_NOM_DOCUMENTO },
				{ ".xml", "<a/>", PFC_Constantes.AVISO_NOMBRE_ERRONEO },
				{ "notas.txt", "<a/>", PFC_Constantes.AVISO_NOMBRE_ERRONEO },
				{ "vacio.xml", "", PFC_Constantes.AVISO_CONTENIDO_DOCUMENTO },
				{ "roto.xml", "<a>", PFC_Constantes.AVISO_ERROR_CREAR_DOCUMENTO_FORMATO } };
		for (String[] lvsCaso : lvsCasos) {
			guardar(loNuevo, lvsCaso[0], lvsCaso[1]);
			// The case name is the failure message, so a failing row can be identified.
			assertEquals(lvsCaso[0], lvsCaso[2], moAvisos.lastElement());
		}
		// Malformed XML leaves no document row behind.
		assertNull(moGestionBD.obtenerDocumento(PFC_Constantes.componeIdDoc(PFC_Constantes.NODO_ID, "roto.xml")));

		guardar(loNuevo, "repetido.xml", "<a/>");
		guardar(loNuevo, "repetido.xml", "<b/>");
		assertEquals(PFC_Constantes.AVISO_ERROR_CREAR_DOCUMENTO, moAvisos.lastElement());
		// 6 + 1 = 7 notices: one per rejected case and one for the duplicate. This also shows that
		// the first successful save of repetido.xml raised no notice.
		assertEquals(lvsCasos.length + 1, moAvisos.size());
	}

	/**
	 * Reads a private field of the panel by reflection; renaming that field makes getDeclaredField
	 * throw.
	 */
	private static Object campo(PFC_PanelListarFicheros poPanel, String psCampo) throws Exception {
		Field loCampo = PFC_PanelListarFicheros.class.getDeclaredField(psCampo);
		loCampo.setAccessible(true);
		return loCampo.get(poPanel);
	}

	/**
	 * Fills the name and content fields and clicks Save, the same steps for the New and the List
	 * panels.
	 */
	private static void guardar(PFC_PanelListarFicheros poPanel, String psNombre, String psContenido) throws Exception {
		((JTextField) campo(poPanel, "moIntroduceNombre")).setText(psNombre);
		((TextArea) campo(poPanel, "moContenidoFichero")).setText(psContenido);
		((JButton) campo(poPanel, "moBotonGuardar")).doClick();
	}

	/** Pulsa en la lista la fila del documento, como el usuario. */
	private static void seleccionar(PFC_PanelListarFicheros poPanel, String psNombre) throws Exception {
		// Sends a MOUSE_CLICKED event one pixel inside the matching cell, so the panel's own mouse
		// handling runs. If no row matches, nothing is selected.
		JTable loLista = (JTable) campo(poPanel, "moListaDocumento");
		for (int i = 0; i < loLista.getRowCount(); i++) {
			if (psNombre.equals(loLista.getValueAt(i, 0))) {
				Rectangle loFila = loLista.getCellRect(i, 0, true);
				loLista.dispatchEvent(new MouseEvent(loLista, MouseEvent.MOUSE_CLICKED, 0, 0, loFila.x + 1, loFila.y + 1, 1, false));
			}
		}
	}
}

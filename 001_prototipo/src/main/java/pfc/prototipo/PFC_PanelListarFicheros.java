package pfc.prototipo;

import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.sql.Date;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import org.apache.log4j.Logger;

import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_Mensaje;
import pfc.prototipo.jxta.peer.PFC_Peer;
import pfc.prototipo.rendimiento.PFC_Rendimiento;
import pfc.prototipo.xml.PFC_GestorXML;

/**
 * Panel with a free-text editor on the left, the document list on the right, and the name field
 * and Save/Delete buttons below. In new mode Save creates a document from the name field and
 * editor text. In edit mode Save rewrites the selected document, and only the owner node may save
 * or delete it.
 */
public class PFC_PanelListarFicheros extends JPanel {

	/** Log */
	private static final Logger moLog = Logger
			.getLogger(PFC_PanelListarFicheros.class);

	/** Caja de edicion de documento */
	private TextArea moContenidoFichero = null;

	/** Listado de ficheros */
	private JTable moListaDocumento = null;

	/** Etiqueta de lista */
	private JLabel moEtiquetaLista = null;

	/** Etiqueta de edicion */
	private JLabel moEtiquetaEdicion = null;

	/** Scroll hacia listado */
	private JScrollPane moScrollLista = null;

	/** Caja de texto para el nombre del fichero */
	private JTextField moIntroduceNombre = null;

	/** Boton guardar */
	private JButton moBotonGuardar = null;

	/** Boton eliminar */
	private JButton moBotonEliminar = null;

	/** Acceso a bbdd */
	private PFC_BDGestion moGestionBD = null;

	/** Modo nuevo o edicion */
	private boolean mbModoNuevo = false;

	/** Columnas de documentos */
	private Vector moColumnas = null;

	/** Conjunto de documentos */
	private PFC_Documentos moDocumentos = null;

	/** Peer */
	private PFC_Peer moPeer = null;

	/** Para calcular tiempo */
	private PFC_Rendimiento moRendimiento = null;

	/**
	 * Constructor.
	 * 
	 * @param poGestion
	 *            con bbdd
	 * @param pbModoNuevo
	 *            true para poder crear nuevo documento
	 * @param poPeer
	 *            con jxta
	 */
	public PFC_PanelListarFicheros(PFC_BDGestion poGestion, boolean pbModoNuevo,
			PFC_Peer poPeer) {
		// A null layout means absolute positioning, so every component added below needs its own
		// setBounds call or it gets zero size.
		super(null);

		moGestionBD = poGestion;
		mbModoNuevo = pbModoNuevo;
		moPeer = poPeer;

		moEtiquetaEdicion = new JLabel(PFC_Constantes.EDICION_LABEL);
		moIntroduceNombre = new JTextField();
		moContenidoFichero = new TextArea();

		moEtiquetaLista = new JLabel(PFC_Constantes.LISTA_DOCUMENTOS);
		moBotonGuardar = new JButton(PFC_Constantes.BOTON_GUARDAR);
		moBotonEliminar = new JButton(PFC_Constantes.BOTON_ELIMINAR);

		moColumnas = new Vector();
		moColumnas.add(PFC_Constantes.LISTA_COLUMNA_DOCUMENTO);
		moColumnas.add(PFC_Constantes.LISTA_COLUMNA_FECHA);
		moColumnas.add(PFC_Constantes.LISTA_COLUMNA_PROPIETARIO);

		// obtenerListadoDocumentos also replaces moDocumentos. The selection listener looks up
		// documents by table row in moDocumentos, so the table data and moDocumentos must always
		// be loaded together.
		moListaDocumento = new JTable(obtenerListadoDocumentos(), moColumnas);

		establecerAnchoColumna();

		moListaDocumento.addMouseListener(new PFC_SeleccionAccion());

		moScrollLista = new JScrollPane(moListaDocumento);

		moBotonGuardar.addActionListener(new PFC_GuardarAccion());

		moBotonEliminar.addActionListener(new PFC_EliminarAccion());

		// Establecemos posiciones
		moContenidoFichero.setBounds(4, 50, 550, 600);
		moEtiquetaLista.setBounds(582, 30, 150, 20);
		moScrollLista.setBounds(580, 50, 300, 500);
		moBotonGuardar.setBounds(370, 660, 80, 25);
		moBotonEliminar.setBounds(470, 660, 80, 25);

		moEtiquetaEdicion.setBounds(4, 660, 50, 20);
		moIntroduceNombre.setBounds(60, 660, 200, 20);

		// New mode leaves the name editable and Save enabled, but Delete stays off because nothing
		// is selected. Edit mode locks the name and keeps both buttons off until an owned row is
		// clicked.
		if (mbModoNuevo) {
			// Estoy en modo nuevo, por lo que no tengo seleccionado
			// ningun documento y no se deberá borrar nada, por ello desactivo
			// el boton de eliminar
			moLog.debug("Modo Nuevo - Se desactiva boton Eliminar");
			moBotonEliminar.setEnabled(false);
		} else {
			// Estoy en modo edicion, por lo que puedo guardar o modificar,
			// pero este modo no permite cambiar el nombre del documento
			moIntroduceNombre.setEnabled(false);

			// Desactivo botones hasta seleccionar un documento
			moBotonGuardar.setEnabled(false);
			moBotonEliminar.setEnabled(false);
		}
		// Agregamos componentes
		add(moEtiquetaEdicion);
		add(moIntroduceNombre);
		add(moContenidoFichero);
		add(moEtiquetaLista);
		add(moScrollLista);
		add(moBotonGuardar);
		add(moBotonEliminar);

		// Each action calls ini with a label and ends with tiempo. Early returns skip tiempo, so
		// only fully completed actions get timed.
		moRendimiento = new PFC_Rendimiento();
	}

	/**
	 * Pinta el contenido de un documento en la ventana de edicion.
	 * 
	 * @param poContenido
	 *            texto del documento
	 */
	public void pintaContenidoFichero(StringBuffer poContenido) {

		// poContenido must be non-null, because toString is called on it directly.
		moContenidoFichero.setText(poContenido.toString());

	}

	/**
	 * Pinta el contenido de un documento en la ventana de edicion.
	 * 
	 * @param psContenido
	 *            texto documento
	 */
	public void pintaContenidoFichero(String psContenido) {

		moContenidoFichero.setText(psContenido);

	}

	/**
	 * Consulta a bbdd el listado de todos los documentos.
	 * 
	 * @return datos del listado de documentos
	 */
	private Vector obtenerListadoDocumentos() {

		moDocumentos = moGestionBD.obtenerDocumentos();
		return moDocumentos.getDatosLista();

	}

	/**
	 * Establece el ancho de la columna de propietario.
	 */
	public void establecerAnchoColumna() {

		// Establecemos el ancho de la columna de propietario
		moListaDocumento.getColumn(PFC_Constantes.LISTA_COLUMNA_PROPIETARIO)
				.setMinWidth(15);
		moListaDocumento.getColumn(PFC_Constantes.LISTA_COLUMNA_PROPIETARIO)
				.setMaxWidth(15);
		moListaDocumento.getColumn(PFC_Constantes.LISTA_COLUMNA_PROPIETARIO)
				.setWidth(15);
		moListaDocumento.getColumn(PFC_Constantes.LISTA_COLUMNA_PROPIETARIO)
				.setPreferredWidth(15);

	}

	/**
	 * Clase con accion asociada al boton de guardar documento.
	 */
	class PFC_GuardarAccion implements ActionListener {

		/**
		 * Metodo con accion del boton de guardar documento.
		 */
		public void actionPerformed(ActionEvent e) {

			moLog.debug(new StringBuilder(
					"Se inicia proceso de Guardado en Modo nuevo<").append(
					mbModoNuevo).append(">").toString());

			String lsIdDoc = null;
			String lsNomDocumento = null;
			String lsContenido = null;
			Date loFecha = null;

			if (mbModoNuevo) {
				// Se crea un documento nuevo

				moRendimiento.ini("Alta Documento");

				lsNomDocumento = moIntroduceNombre.getText();
				String lsNomCompleto = null;

				if (lsNomDocumento == null || lsNomDocumento.equals("")) {
					// El usuario no ha introducido un nombre para el
					// documento.

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_NOMBRE_DOCUMENTO);

					moLog.info("Nuevo documento - Falta introducir nombre");

					return;
				}

				if (lsNomDocumento.length() > PFC_Constantes.DOCUMENTOS_LON_NOMBRE) {
					// El nombre del documento es muy grande

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_ERROR_LON_NOM_DOCUMENTO);

					moLog
							.info("Nuevo documento - Nombre muy grande");

					return;
				}

				// A minimum of 5 leaves at least one character before the four-character suffix
				// checked below. The substring call also needs at least 4 characters to avoid an
				// exception.
				if (lsNomDocumento.length() < 5) {
					// El nombre está incompleto.

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_NOMBRE_ERRONEO);

					moLog
							.info("Nuevo documento - Nombre muy pequeño");

					return;
				}

				// Takes the last four characters, so a 9-character name gives substring(5). The
				// name only matches if DOCUMENTO_EXTENSION is itself four characters long.
				String lsExtension = lsNomDocumento.substring(lsNomDocumento
						.length() - 4);

				// The comparison ignores case, so the suffix matches in upper or lower case.
				if (!lsExtension
						.equalsIgnoreCase(PFC_Constantes.DOCUMENTO_EXTENSION)) {
					// Solo se permiten ficheros con la extension de documento

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_NOMBRE_ERRONEO);

					moLog
							.info("Nuevo documento - Extensión erronea.");

					return;
				}

				lsContenido = moContenidoFichero.getText();

				if (lsContenido == null || lsContenido.equals("")) {
					// El usuario no ha introducido un contenido para el
					// documento.

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_CONTENIDO_DOCUMENTO);

					moLog
							.info("Nuevo documento - Documento sin contenido.");

					return;
				}

				// Alta documento en bbdd
				lsIdDoc = PFC_Constantes.componeIdDoc(PFC_Constantes.NODO_ID,
						lsNomDocumento);

				// The database row is created before the file. If writing the file fails, the row
				// is deleted again so the list never shows a document with no file. Failures of
				// that rollback are only logged.
				try {

					// One timestamp is reused for the database row, the group message and any
					// pending notification, so all three carry the same date.
					loFecha = new Date(System.currentTimeMillis());

					moGestionBD.guardarDocumento(lsIdDoc,
							PFC_Constantes.NODO_ID, lsNomDocumento,
							PFC_Constantes.DIRECTORIO, loFecha);

				} catch (Exception e1) {
					moLog
							.error(new StringBuilder(
									"No se ha podido de dar de alta el documento en bbdd<")
									.append(PFC_Constantes.DIRECTORIO).append(
											lsNomDocumento).append(">")
									.toString());

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_ERROR_CREAR_DOCUMENTO);

					return;
				}

				try {
					// Alta documento fisicamente
					lsNomCompleto = PFC_Constantes.componeNomDocFisico(
							PFC_Constantes.DIRECTORIO, PFC_Constantes.NODO_ID,
							lsNomDocumento);

					PFC_GestorXML.crearXML(moContenidoFichero.getText(),
							lsNomCompleto);
				} catch (Exception e1) {
					moLog
							.error(new StringBuilder(
									"No se ha podido de dar de alta el documento fisicamente<")
									.append(PFC_Constantes.DIRECTORIO).append(
											lsNomCompleto).append(">").toString());

					try {
						moGestionBD.eliminarDocumento(lsIdDoc);
					} catch (Exception e2) {
						moLog.error(
								"Problemas al querer borrar de base de datos un documento.",
								e2);
					}

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_ERROR_CREAR_DOCUMENTO_FORMATO);
					return;
				}

				// Limpiamos componentes
				moIntroduceNombre.setText("");
				moContenidoFichero.setText("");

				// Realizamos refresco de listado de ficheros
				DefaultTableModel loModelo = (DefaultTableModel) moListaDocumento
						.getModel();
				// setDataVector rebuilds the table columns, which drops the fixed owner width, so
				// establecerAnchoColumna must run again after every refresh.
				loModelo.setDataVector(obtenerListadoDocumentos(), moColumnas);
				establecerAnchoColumna();

				// When connected, the new document is sent to the group with the file's bytes as
				// content. If sending fails, or the node is offline, an alta notification is
				// stored so the creation can be sent later.
				if (PFC_Constantes.ESTOY_CONECTADO) {
					// Si el nodo está operativo en JXTA, informa al grupo del
					// alta de un documento
					try {

						PFC_Mensaje loMensaje = new PFC_Mensaje(
								PFC_Constantes.NODO_ID,
								PFC_Mensaje.TIPO_NUEVO);
						loMensaje.setNombreDocumento(lsNomDocumento);
						loMensaje.setIdDocumento(PFC_Constantes.componeIdDoc(
								PFC_Constantes.NODO_ID, lsNomDocumento));
						loMensaje.setFechaDocumento(loFecha);
						loMensaje.setPropietario(PFC_Constantes.NODO_ID);
						// Reads back the file just written by crearXML, so the message carries
						// exactly what was stored on disk.
						loMensaje.setContenido(PFC_ManejoFicheros
								.getFicheroByteArray(lsNomCompleto));

						moPeer.enviarMensajeGrupo(loMensaje);

					} catch (Exception e1) {
						moLog
								.error(new StringBuilder(
										"No se ha podido informar al grupo del alta del documento<")
										.append(PFC_Constantes.DIRECTORIO)
										.append(lsNomCompleto).append(">")
										.toString());

						try {
							moGestionBD.altaNotificacion(PFC_Constantes
									.componeIdDoc(PFC_Constantes.NODO_ID,
											lsNomDocumento),
									PFC_Constantes.NOTIFICACION_ALTA, loFecha,
									null, null, null, null);
						} catch (Exception e2) {
							moLog
									.error(
											"Problemas al dar de alta una notificacion.",
											e2);
						}
						JOptionPane.showMessageDialog(((JButton) e
								.getSource()).getParent(),
								PFC_Constantes.AVISO_ERROR_INFORMAR_GRUPO_ALTA);

						return;
					}
				} else {
					// El nodo no está conectado al grupo, pero está dando de
					// alta un documento. Guardar esta alta en pendiente
					try {

						moLog
								.info("Alta de un nuevo documento sin estar conectado al grupo. Se crea notificacion");
						moGestionBD
								.altaNotificacion(PFC_Constantes.componeIdDoc(
										PFC_Constantes.NODO_ID, lsNomDocumento),
										PFC_Constantes.NOTIFICACION_ALTA,
										loFecha, null, null, null, null);
					} catch (Exception e1) {
						moLog
								.error(new StringBuilder(
										"No se ha podido dar de alta la notificacion para el documento<")
										.append(PFC_Constantes.DIRECTORIO)
										.append(lsNomCompleto).append(">")
										.toString());

						JOptionPane.showMessageDialog(((JButton) e
								.getSource()).getParent(),
								PFC_Constantes.AVISO_ERROR_ALTA_NOTIFICACION);
						return;
					}

				}
				moRendimiento.tiempo();
			}
			// This is a separate check rather than an else. The new branch never changes
			// mbModoNuevo, so only one branch runs per click.
			if (!mbModoNuevo) {
				// Se modifica documento

				moRendimiento.ini("Modificar Documento");

				// In edit mode the name comes from the locked name field that row selection filled
				// in. The id and path are rebuilt from it the same way as at creation.
				lsNomDocumento = moIntroduceNombre.getText();
				lsContenido = moContenidoFichero.getText();
				String lsNomCompleto = null;
				String lsIdDocumento = null;

				if (lsContenido == null || lsContenido.equals("")) {
					// El usuario ha introducido un contenido vacio

					moLog
							.info("Modificar documento - Documento sin contenido.");

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_CONTENIDO_DOCUMENTO);

					return;
				}

				lsNomCompleto = PFC_Constantes.componeNomDocFisico(
						PFC_Constantes.DIRECTORIO, PFC_Constantes.NODO_ID,
						lsNomDocumento);

				lsIdDocumento = PFC_Constantes.componeIdDoc(
						PFC_Constantes.NODO_ID, lsNomDocumento);

				// Vemos los cambios entre el documento y la modificacion
				// realizada
				Vector loMods = null;
				try {
					// The differences are computed against the file still on disk, so this must
					// run before crearXML overwrites it.
					loMods = PFC_GestorXML.detectarDiferencias(lsNomCompleto,
							lsContenido);
				} catch (Exception e1) {
					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_ERROR_MODIFICAR_DOCUMENTO);

					return;
				}

				// A null result is treated as an attempt to rename the root node, and the save is
				// refused without touching the file or the database.
				if (loMods == null) {

					// No se permite modificar el nombre del nodo raiz
					moLog
							.info("No se permite modificar el nombre del nodo raiz.");

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_NO_MODIFICAR_NOMBRE_RAIZ);

					return;
				}

				// The file is rewritten first, and the database date is updated after it.
				try {
					// Se guarda el documento físicamente
					PFC_GestorXML.crearXML(moContenidoFichero.getText(),
							lsNomCompleto);

				} catch (Exception e1) {
					moLog
							.error(new StringBuilder(
									"No se ha podido modificar el documento<")
									.append(PFC_Constantes.DIRECTORIO).append(
											lsNomCompleto).append(">").toString());

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_ERROR_MODIFICAR_DOCUMENTO);

					return;
				}

				try {
					// Guardar modificaciones en bbdd
					loFecha = new Date(System.currentTimeMillis());
					moGestionBD.modificarDocumento(lsIdDocumento,
							PFC_Constantes.NODO_ID, loFecha);

				} catch (Exception e1) {
					moLog
							.error(new StringBuilder(
									"No se ha podido de dar de alta el documento en bbdd<")
									.append(PFC_Constantes.DIRECTORIO).append(
											lsNomDocumento).append(">")
									.toString());

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_ERROR_CREAR_DOCUMENTO);

					return;
				}

				// Se informa al usuario de que el documento se ha modificado
				// correctamente
				JOptionPane.showMessageDialog(((JButton) e.getSource())
						.getParent(), PFC_Constantes.AVISO_OK_MODIFICAR_DOCUMENTO);

				// Realizamos refresco del listado de ficheros
				DefaultTableModel loModelo = (DefaultTableModel) moListaDocumento
						.getModel();
				loModelo.setDataVector(obtenerListadoDocumentos(), moColumnas);
				establecerAnchoColumna();

				if (PFC_Constantes.ESTOY_CONECTADO) {
					// Si el nodo está operativo en JXTA, informa al grupo de la
					// modificacion de un documento
					try {
						PFC_Mensaje loMensaje = new PFC_Mensaje(
								PFC_Constantes.NODO_ID,
								PFC_Mensaje.TIPO_CAMBIO);
						loMensaje.setNombreDocumento(lsNomDocumento);
						loMensaje.setIdDocumento(lsIdDocumento);
						loMensaje.setFechaDocumento(loFecha);
						loMensaje.setCambio(loMods);

						moPeer.enviarMensajeGrupo(loMensaje);

					} catch (Exception e1) {
						moLog
								.error(new StringBuilder(
										"No se ha podido informar al grupo de las modificaciones del documento<")
										.append(PFC_Constantes.DIRECTORIO)
										.append(lsNomDocumento).append(">")
										.toString());

						// Las modificaciones quedan pendientes de envio, como el alta
						try {
							// Every entry in loMods is a String array with at least four fields,
							// and each one becomes its own modification notification. No change
							// notifications are stored while an alta is still pending for this id.
							if (!moGestionBD.existeAltaPendiente(lsIdDocumento)) {
								for (int i = 0; i < loMods.size(); i++) {
									String[] lvsDatos = (String[]) loMods.get(i);
									moGestionBD.altaNotificacion(lsIdDocumento,
											PFC_Constantes.NOTIFICACION_MODIFICACION,
											loFecha, lvsDatos[0], lvsDatos[1],
											lvsDatos[2], lvsDatos[3]);
								}
							}
						} catch (Exception e2) {
							moLog.error("Problemas al dar de alta una notificacion.", e2);
						}

						JOptionPane.showMessageDialog(((JButton) e
								.getSource()).getParent(),
								PFC_Constantes.AVISO_ERROR_INFORMAR_GRUPO_MODIFICAR);

						return;
					}
				} else {
					// El nodo no está conectado al grupo, pero está modificando
					// un documento. Guardar estas modificaciones en pendiente
					try {

						moLog
								.info("Modificaciones de un documento sin estar conectado al grupo. Se crea notificacion");

						// Si existe el alta del documento en pendiente, no se
						// guardan las modificaciones en pendiente.
						boolean lbExisteAlta = moGestionBD
								.existeAltaPendiente(lsIdDocumento);

						if (!lbExisteAlta) {
							for (int i = 0; i < loMods.size(); i++) {
								String[] lvsDatos = (String[]) loMods.get(i);
								moGestionBD.altaNotificacion(lsIdDocumento,
										PFC_Constantes.NOTIFICACION_MODIFICACION,
										loFecha, lvsDatos[0], lvsDatos[1],
										lvsDatos[2], lvsDatos[3]);
							}
						} else {
							moLog
									.debug(new StringBuilder(
											"No se guardan en pendiente envios los cambios realizados del documento<")
											.append(lsIdDocumento).append(">")
											.toString());
						}

					} catch (Exception e1) {
						moLog
								.error(new StringBuilder(
										"No se ha podido dar de alta las notificaciones de cambios para el documento<")
										.append(PFC_Constantes.DIRECTORIO)
										.append(lsNomCompleto).append(">")
										.toString());

						JOptionPane.showMessageDialog(((JButton) e
								.getSource()).getParent(),
								PFC_Constantes.AVISO_ERROR_ALTA_NOTIFICACION);
						return;
					}

				}
				moRendimiento.tiempo();
			}
		}

	}

	/**
	 * Clase con accion asociada para la seleccion de una fila.
	 */
	class PFC_SeleccionAccion implements MouseListener {

		/**
		 * Metodo con accion asociado al pulsar una fila.
		 */
		public void mouseClicked(MouseEvent e) {

			// rowAtPoint returns -1 when the click falls below the last row, so clicks on empty
			// space do nothing.
			int liRegistro = moListaDocumento.rowAtPoint(e.getPoint());

			if (liRegistro > -1) {
				// Hay un documento seleccionado

				// Cargar xml
				String lsNombreFisicoDocumento = moDocumentos
						.getNombreFisicoDocumento(liRegistro);

				moLog
						.debug(new StringBuilder(
								"Volcamos contenido del fichero en el editor. Nombre fisico del fichero<")
								.append(lsNombreFisicoDocumento).append(">")
								.toString());

				try {
					pintaContenidoFichero(PFC_GestorXML
							.cargarXML(lsNombreFisicoDocumento));
				} catch (Exception e1) {
					moLog
							.error(new StringBuilder(
									"No se ha podido cargar el documento <")
									.append(lsNombreFisicoDocumento).append(">")
									.toString());

					JOptionPane.showMessageDialog(((JTable) e.getSource()),
							PFC_Constantes.AVISO_ERROR_CARGA_FICHERO);

					return;
				}

				// setEditable(false) locks the name even when the panel started in new mode. The
				// selected document's name then drives the next Save or Delete.
				moIntroduceNombre.setText(moDocumentos
						.getNombreDocumento(liRegistro));

				// El nombre no es editable cuando se selecciona un fichero
				moIntroduceNombre.setEditable(false);

				// The owner flag is "S", compared ignoring case. Any other value disables Save and
				// Delete for that row.
				if (moDocumentos.getSiPropietario(liRegistro)
						.equalsIgnoreCase("S")) {

					moLog
							.debug("Nodo propietario del documento. Se habilitan opciones de edicion");

					// Activamos botones guardar y eliminar
					moBotonGuardar.setEnabled(true);
					moBotonEliminar.setEnabled(true);
				} else {

					moLog
							.debug("Nodo NO propietario del documento. Se deshabilitan opciones de edicion");

					// Desactivamos botones guardar y eliminar
					moBotonGuardar.setEnabled(false);
					moBotonEliminar.setEnabled(false);
				}

				// After any row is selected the panel stays in edit mode, so a later Save modifies
				// the selected document instead of creating one.
				mbModoNuevo = false;

			}
		}

		/**
		 * Metodo vacio, no implementado.
		 */
		public void mouseEntered(MouseEvent e) {

		}

		/**
		 * Metodo vacio, no implementado.
		 */
		public void mouseExited(MouseEvent e) {

		}

		/**
		 * Metodo vacio, no implementado.
		 */
		public void mousePressed(MouseEvent e) {

		}

		/**
		 * Metodo vacio, no implementado.
		 */
		public void mouseReleased(MouseEvent e) {

		}

	}

	/**
	 * Clase con accion asociada al boton eliminar.
	 */
	class PFC_EliminarAccion implements ActionListener {

		public void actionPerformed(ActionEvent e) {

			// The name comes from the field filled when the row was selected. Delete is only
			// enabled after selecting an owned row.
			String lsNomDocumento = moIntroduceNombre.getText();
			String lsNomCompletoDoc = "";
			String lsIdDocumento = null;

			// Only YES deletes. NO, CANCEL and closing the dialog all fall through to the else
			// branch.
			int liConfirmado = JOptionPane.showConfirmDialog(((JButton) e
					.getSource()), PFC_Constantes.AVISO_CONFIRMAR_BORRAR_DOCUMENTO);

			if (liConfirmado == JOptionPane.YES_OPTION) {

				// Eliminamos documento

				moRendimiento.ini("Eliminar documento");

				moLog.info(new StringBuilder(
						"Confirmacion para borrar documento<").append(
						lsNomDocumento).append(">").toString());

				lsIdDocumento = PFC_Constantes.componeIdDoc(
						PFC_Constantes.NODO_ID, lsNomDocumento);

				// The database row is removed before the file. If deleting the file then fails,
				// the file remains on disk without a row.
				try {
					// Eliminar registro documento en bbdd
					moGestionBD.eliminarDocumento(lsIdDocumento);

				} catch (Exception e1) {
					moLog
							.error(new StringBuilder(
									"No se ha podido eliminar el documento en bbdd<")
									.append(PFC_Constantes.DIRECTORIO).append(
											lsNomDocumento).append(">")
									.toString());

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_ERROR_ELIMINAR_DOCUMENTO);

					return;
				}

				try {

					// Eliminar documento fisicamente
					lsNomCompletoDoc = PFC_Constantes.componeNomDocFisico(
							PFC_Constantes.DIRECTORIO, PFC_Constantes.NODO_ID,
							lsNomDocumento);

					PFC_ManejoFicheros.borrarFichero(lsNomCompletoDoc);

				} catch (Exception e1) {
					moLog
							.error(new StringBuilder(
									"No se ha podido eliminar el documento<")
									.append(PFC_Constantes.DIRECTORIO).append(
											lsNomCompletoDoc).append(">")
									.toString());

					JOptionPane.showMessageDialog(((JButton) e
							.getSource()).getParent(),
							PFC_Constantes.AVISO_ERROR_ELIMINAR_DOCUMENTO);
					return;
				}

				// Limpiamos componentes
				moIntroduceNombre.setText("");
				moContenidoFichero.setText("");

				// Desactivamos botones guardar y eliminar
				moBotonGuardar.setEnabled(false);
				moBotonEliminar.setEnabled(false);

				// Realizamos refresco de listado de ficheros
				DefaultTableModel loModelo = (DefaultTableModel) moListaDocumento
						.getModel();
				loModelo.setDataVector(obtenerListadoDocumentos(), moColumnas);
				establecerAnchoColumna();

				if (PFC_Constantes.ESTOY_CONECTADO) {
					try {
						// Si el nodo está operativo en JXTA, informa al grupo
						// de la baja de un documento
						PFC_Mensaje loMensaje = new PFC_Mensaje(
								PFC_Constantes.NODO_ID, PFC_Mensaje.TIPO_BAJA);
						loMensaje.setNombreDocumento(lsNomDocumento);
						loMensaje.setIdDocumento(lsIdDocumento);

						moPeer.enviarMensajeGrupo(loMensaje);

					} catch (Exception e1) {
						moLog
								.error(new StringBuilder(
										"No se ha podido informar al grupo de la baja del documento<")
										.append(PFC_Constantes.DIRECTORIO)
										.append(lsNomDocumento).append(">")
										.toString());

						// La baja queda pendiente de envio (sin sus cambios); si el alta no se llego a enviar, se descarta
						try {
							// The pending-alta check is read before any pending changes are
							// deleted. Pending changes are always discarded. A baja is stored only
							// when the alta was already sent, because otherwise the group never
							// learned of the document.
							boolean lbExisteAlta = moGestionBD.existeAltaPendiente(lsIdDocumento);
							moGestionBD.eliminarCambios(lsIdDocumento);
							if (!lbExisteAlta) {
								moGestionBD.altaNotificacion(lsIdDocumento,
										PFC_Constantes.NOTIFICACION_BAJA,
										new Date(System.currentTimeMillis()), null,
										null, null, null);
							}
						} catch (Exception e2) {
							moLog.error("Problemas al dar de alta una notificacion.", e2);
						}

						JOptionPane.showMessageDialog(((JButton) e
								.getSource()).getParent(),
								PFC_Constantes.AVISO_ERROR_INFORMAR_GRUPO_BAJA);
						return;
					}
				} else {
					// El nodo no está conectado al grupo, pero está eliminando
					// un documento. Guardar esta baja en pendiente
					try {

						moLog
								.info("Baja de un documento sin estar conectado al grupo. Se crea notificacion");

						// Si existe el alta del documento en pendiente, no se
						// guarda la baja y se eliminan los cambios pendientes.
						boolean lbExisteAlta = moGestionBD
								.existeAltaPendiente(lsIdDocumento);

						// This follows the same rule as the send-failure path above: pending
						// changes are dropped in both branches, and a baja notification is stored
						// only when no alta is pending.
						if (!lbExisteAlta) {
							// Los cambios pendientes de un documento borrado ya no se envian
							moGestionBD.eliminarCambios(lsIdDocumento);
							moGestionBD.altaNotificacion(PFC_Constantes
									.componeIdDoc(PFC_Constantes.NODO_ID,
											lsNomDocumento),
									PFC_Constantes.NOTIFICACION_BAJA,
									new Date(System.currentTimeMillis()), null,
									null, null, null);
						} else {
							moLog
									.debug(new StringBuilder(
											"No se guardan en pendiente envios los cambios realizados del documento<")
											.append(lsIdDocumento).append(">")
											.toString());

							moGestionBD.eliminarCambios(lsIdDocumento);
						}

					} catch (Exception e1) {
						moLog
								.error(new StringBuilder(
										"No se ha podido dar de alta la notificacion para el documento<")
										.append(PFC_Constantes.DIRECTORIO)
										.append(lsNomDocumento).append(">")
										.toString());

						JOptionPane.showMessageDialog(((JButton) e
								.getSource()).getParent(),
								PFC_Constantes.AVISO_ERROR_ALTA_NOTIFICACION);
						return;
					}

				}
				moRendimiento.tiempo();
			} else {
				// Confirmacion NO borrar
				moLog.info(new StringBuilder(
						"No se ha confirmacion el borrado del documento<")
						.append(lsNomDocumento).append(">").toString());
			}

		}
	}

}

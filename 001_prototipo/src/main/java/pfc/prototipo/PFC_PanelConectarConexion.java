/*
 * Shows the peer, group, pipe and super-peer settings as read-only fields and connects this node
 * to the working group or disconnects it. Connect starts a PFC_Lanzadera thread that starts a
 * PFC_Peer and registers it with the main window. The thread then asks the super-peer for updates
 * and sends local additions, deletions and edits in one group message. Progress and status go to a
 * sibling status panel found by name, whose component 0 is a label and component 1 a progress bar.
 * The static PFC_Constantes.ESTOY_CONECTADO flag sets the initial button state and is updated by
 * both actions.
 */
package pfc.prototipo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;
import pfc.prototipo.jxta.PFC_Mensaje;
import pfc.prototipo.jxta.peer.PFC_Peer;
import pfc.prototipo.rendimiento.PFC_Rendimiento;

/**
 * <p>Interfaz de la ventana de Conexion al grupo por defecto</p>
 */

public class PFC_PanelConectarConexion extends JPanel {
  private static final Logger moLog = Logger.getLogger(PFC_PanelConectarConexion.class);

  private JLabel moEtiquetaNombrePeer = null;

  private JTextField moIntroduceNombrePeer = null;

  private JLabel moEtiquetaIdPeer = null;

  private JTextField moIntroduceIdPeer = null;

  private JLabel moEtiquetaNombreGrupo = null;

  private JTextField moIntroduceNombreGrupo = null;

  private JLabel moEtiquetaNombrePipeGrupo = null;

  private JTextField moIntroduceNombrePipeGrupo = null;

  private JLabel moEtiquetaIdPipeGrupo = null;

  private JTextField moIntroduceIdPipeGrupo = null;

  private JLabel moEtiquetaNombrePipeUnicast = null;

  private JTextField moIntroduceNombrePipeUnicast = null;

  private JLabel moEtiquetaIdPipeUnicast = null;

  private JTextField moIntroduceIdPipeUnicast = null;

  private JLabel moEtiquetaSuperPeer = null;

  private JTextField moIntroduceSuperPeer = null;

  private JButton moBotonConectar = null;

  private JButton moBotonDesconectar = null;

  /**
   * Database manager passed in by the caller; it supplies the document lists and pending change
   * records and is handed on to PFC_Peer.
   */
  private PFC_BDGestion moGestionBD = null;

  /**
   * Times one connection attempt: ini is called when run starts and tiempo only at the end of a
   * fully successful connect.
   */
  private PFC_Rendimiento moRendimiento = null; 

  /* Constructor */
  public PFC_PanelConectarConexion(PFC_BDGestion poGestionBD) {
    // Null layout, so every component is placed only by the absolute setBounds coordinates below.
    super(null);
    
    /* --- Coger l'objecte de dades desde lo que te referencia */
    moGestionBD = poGestionBD; 
    
    /* --- Inicializar objetos */
    moEtiquetaNombrePeer = new JLabel(PFC_Constantes.ETIQUETA_NOMBRE_PEER);
    moIntroduceNombrePeer = new JTextField();
    moEtiquetaIdPeer = new JLabel(PFC_Constantes.ETIQUETA_ID_PEER);
    moIntroduceIdPeer = new JTextField();
    moEtiquetaNombreGrupo = new JLabel(PFC_Constantes.ETIQUETA_NOMBRE_GRUPO);
    moIntroduceNombreGrupo = new JTextField();
    moEtiquetaNombrePipeGrupo = new JLabel(PFC_Constantes.ETIQUETA_NOMBRE_CANAL_GRUPO);
    moIntroduceNombrePipeGrupo = new JTextField();
    moEtiquetaIdPipeGrupo = new JLabel(PFC_Constantes.ETIQUETA_ID_CANAL_GRUPO);
    moIntroduceIdPipeGrupo = new JTextField();
    moEtiquetaNombrePipeUnicast = new JLabel(PFC_Constantes.ETIQUETA_NOMBRE_CANAL_UNICAST);
    moIntroduceNombrePipeUnicast = new JTextField();
    moEtiquetaIdPipeUnicast = new JLabel(PFC_Constantes.ETIQUETA_ID_CANAL_UNICAST);
    moIntroduceIdPipeUnicast = new JTextField();
    moEtiquetaSuperPeer = new JLabel(PFC_Constantes.ETIQUETA_DATOS_SUPERPEER);
    moIntroduceSuperPeer = new JTextField();
    moBotonConectar = new JButton(PFC_Constantes.BOTON_CONECTAR);
    moBotonDesconectar = new JButton(PFC_Constantes.BOTON_DESCONECTAR);

    /*--- Introducir valores por defecto en los campos --- */
    moIntroduceNombrePeer.setText(PFC_Constantes.NODO_NOMBRE);
    moIntroduceIdPeer.setText(PFC_Constantes.NODO_ID);
    moIntroduceNombreGrupo.setText(PFC_Constantes.GRUPO_TRABAJO_NOMBRE);
    moIntroduceNombrePipeGrupo.setText(PFC_Constantes.PIPE_MULTICAST_NOMBRE);
    moIntroduceIdPipeGrupo.setText(PFC_Constantes.PIPE_MULTICAST_ID);
    moIntroduceNombrePipeUnicast.setText(PFC_Constantes.PIPE_UNICAST_NOMBRE);
    moIntroduceIdPipeUnicast.setText(PFC_Constantes.PIPE_UNICAST_ID);
    // The super-peer field shows the IP and port joined as "ip:port".
    moIntroduceSuperPeer.setText(PFC_Constantes.SUPERPEER_IP + ":" + PFC_Constantes.SUPERPEER_PUERTO);

    /* --- Desactivar campos (no se pueden modificar desde esta interfaz) */
    moIntroduceNombrePeer.setEditable(false);
    moIntroduceIdPeer.setEditable(false);
    moIntroduceNombreGrupo.setEditable(false);
    moIntroduceNombrePipeGrupo.setEditable(false);
    moIntroduceIdPipeGrupo.setEditable(false);
    moIntroduceNombrePipeUnicast.setEditable(false);
    moIntroduceIdPipeUnicast.setEditable(false);
    moIntroduceSuperPeer.setEditable(false);

    /* --- Posicionamiento de los componetes */
    moEtiquetaNombrePeer.setBounds(10, 30, 150, 20);
    moIntroduceNombrePeer.setBounds(180, 30, 240, 20);
    moEtiquetaIdPeer.setBounds(10, 60, 150, 20);
    moIntroduceIdPeer.setBounds(180, 60, 600, 20);
    moEtiquetaNombreGrupo.setBounds(10, 90, 150, 20);
    moIntroduceNombreGrupo.setBounds(180, 90, 240, 20);
    moEtiquetaNombrePipeGrupo.setBounds(10, 120, 150, 20);
    moIntroduceNombrePipeGrupo.setBounds(180, 120, 600, 20);
    moEtiquetaIdPipeGrupo.setBounds(10, 150, 150, 20);
    moIntroduceIdPipeGrupo.setBounds(180, 150, 600, 20);
    moEtiquetaNombrePipeUnicast.setBounds(10, 180, 150, 20);
    moIntroduceNombrePipeUnicast.setBounds(180, 180, 600, 20);
    moEtiquetaIdPipeUnicast.setBounds(10, 210, 180, 20);
    moIntroduceIdPipeUnicast.setBounds(180, 210, 600, 20);
    moEtiquetaSuperPeer.setBounds(10, 240, 180, 20);
    moIntroduceSuperPeer.setBounds(180, 240, 240, 20);

    // Buttons sit on the row after the last field, which is at y = 240.
    moBotonConectar.setBounds(470, 270, 120, 25);
    moBotonDesconectar.setBounds(620, 270, 120, 25);

    /* --- Activar/desactivar botones si estoy o no conectado */
    if (PFC_Constantes.ESTOY_CONECTADO) {
      moLog.info("Aplicacion conectada al grupo. Se deshabilita boton Conectar");
      moBotonConectar.setEnabled(false);
      moBotonDesconectar.setEnabled(true);
    } else {
      moLog.info("Aplicacion desconectada al grupo. Se deshabilita boton Desconectar");
      moBotonConectar.setEnabled(true);
      moBotonDesconectar.setEnabled(false);
    }

    /* --- Marcar acciones */
    moBotonConectar.addActionListener(new PFC_ConectarAccion());

    moBotonDesconectar.addActionListener(new PFC_DesconectarAccion());

    /* --- Agregar componentes */
    add(moEtiquetaNombrePeer);
    add(moIntroduceNombrePeer);
    add(moEtiquetaIdPeer);
    add(moIntroduceIdPeer);
    add(moEtiquetaNombreGrupo);
    add(moIntroduceNombreGrupo);
    add(moEtiquetaNombrePipeGrupo);
    add(moIntroduceNombrePipeGrupo);
    add(moEtiquetaIdPipeGrupo);
    add(moIntroduceIdPipeGrupo);
    add(moEtiquetaNombrePipeUnicast);
    add(moIntroduceNombrePipeUnicast);
    add(moEtiquetaIdPipeUnicast);
    add(moIntroduceIdPipeUnicast);
    add(moEtiquetaSuperPeer);
    add(moIntroduceSuperPeer);
    add(moBotonConectar);
    add(moBotonDesconectar);

    // One recorder per panel, reused by every connect attempt made from it.
    moRendimiento = new PFC_Rendimiento();
    
  } // fin constructor

  /* ---------------------------------------------------
   * Aciones y metodos
   * --------------------------------------------------- */

  /* --- Accion para conectar al grupo --- */
  public class PFC_ConectarAccion
      implements ActionListener {

    /* Suscripcion del peer al grupo */
    public void actionPerformed(ActionEvent e) {

      moLog.info("Peticion de conexion del Nodo<" + PFC_Constantes.NODO_NOMBRE + " al grupo<" +
                 PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");

      // Una sola conexion a la vez: Connect queda desactivado mientras se conecta
      moBotonConectar.setEnabled(false);
      // The listener passes itself so PFC_Peer can report progress back through cambiarProgreso.
      PFC_Lanzadera loLanzadera = new PFC_Lanzadera(e, this);
      // The connection runs off the event thread; Connect stays disabled until run re-enables it
      // on failure or leaves it disabled on success.
      Thread loThread = new Thread(loLanzadera);
      loThread.start();

    }

    /* Cambio de valores de la barra de progreso */
    public void cambiarProgreso(int piProgreso) {
      
      // Any exception while updating the bar is printed and swallowed, so the caller reporting
      // progress does not receive it.
      try {
        cambiarProgresoBarra(piProgreso);
      }// fin try    
      catch (Exception e) {
        e.printStackTrace();
      } // fin catch     
      
    }
  } // fin clase PFC_ConectarAccion

  /* --- Accion para desconectar del grupo --- */
  class PFC_DesconectarAccion
      implements ActionListener {

    public void actionPerformed(ActionEvent e) {
      // Communications are stopped before the main window's reference is cleared, and only then
      // are the flag, status label and buttons reset.
      PFC_Constantes.getPrincipal(e).pararComunicaciones();
      PFC_Constantes.getPrincipal(e).setComunicaciones(null);
      PFC_Constantes.ESTOY_CONECTADO = false;
      cambiarNotificacionEstado(PFC_Constantes.ESTADO_DESCONECTADO);
      moBotonDesconectar.setEnabled(false);
      moBotonConectar.setEnabled(true);
    }

  } // fin clase PFC_DesconectarAccion

  /* --- Cambio en la etiqueta de estado --- */
  public void cambiarNotificacionEstado(String psEstado) {

    // Scans the parent's direct children for the one named PANEL_ESTADO_NOMBRE; if none matches
    // nothing changes, and if several match each one's first component is set. The panel must
    // already be added to a container, or getParent() returns null.
    Component[] loCom = getParent().getComponents();

    for (int i = 0; i < loCom.length; i++) {
      // The null check comes first because unnamed components return null from getName.
      if (loCom[i].getName() != null && loCom[i].getName().equals(PFC_Constantes.PANEL_ESTADO_NOMBRE)) {
        ( (JLabel) ( (JPanel) loCom[i]).getComponent(0)).setText(psEstado);
      }      
    } // fin for

  } // fin metodo cambiarNotificacionEstado
  /*--- Cambiar el estado de la barra de progreso --- */
  public void cambiarProgresoBarra(int piProgreso)
  {
      // Same lookup as cambiarNotificacionEstado; here component 1 of the status panel must be a
      // JProgressBar, or the cast throws.
      Component[] loCom = getParent().getComponents();

      for (int i = 0; i < loCom.length; i++) {
        if (loCom[i].getName() != null && loCom[i].getName().equals(PFC_Constantes.PANEL_ESTADO_NOMBRE)) {
          ( (JProgressBar) ( (JPanel) loCom[i]).getComponent(1)).setValue(piProgreso);
          ( (JProgressBar) ( (JPanel) loCom[i]).getComponent(1)).repaint();
        }
      } // fin for

  } // fin metodo cambiarProgresoBarra
  
  /* --- Marcar como visible al no la barra de progreso --- */
  public void activarBarra(boolean pbEstado) {
    
    // Shows the bar during a connect and hides it on success or failure.
    Component[] loCom = getParent().getComponents();

    for (int i = 0; i < loCom.length; i++) {
      if (loCom[i].getName() != null && loCom[i].getName().equals(PFC_Constantes.PANEL_ESTADO_NOMBRE)) {
        ( (JProgressBar) ( (JPanel) loCom[i]).getComponent(1)).setVisible(pbEstado);
      }
    } // fin for    
    
  } // fin metodo activarBarra

  /* Conexion al grupo por hilos para evitar el congelamiento de la ventana
   * al ejecutar desde interfaz
   */
  public class PFC_Lanzadera
      implements Runnable {

    /**
     * Kept so the worker can find the main window and the dialog parent from the original click.
     */
    private ActionEvent moEvento = null;
    /**
     * The Connect listener, handed to PFC_Peer as its progress target.
     */
    private PFC_ConectarAccion moPanel = null;

    public PFC_Lanzadera(ActionEvent e, PFC_ConectarAccion poPanel) {
      moEvento = e;
      moPanel = poPanel;
    }
    
    public void run() {
      
      PFC_Peer loPeer = null;
      
      moLog.info("Peticion de conexion del Nodo<" + PFC_Constantes.NODO_NOMBRE + " al grupo<" +
                 PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
      
      // Timing starts before any UI change, so the measured time includes the whole connect
      // sequence.
      moRendimiento.ini("Conectar");

      // Bar shown and status set to connecting before the peer starts.
      activarBarra(true);
      cambiarNotificacionEstado(PFC_Constantes.ESTADO_CONECTANDO);

      /* Conexion al grupo */
      try {
        // If creating or starting the peer fails, the UI is reset and run returns before anything
        // is registered with the main window.
        loPeer = new PFC_Peer(moGestionBD, moPanel);
        loPeer.ejecutaServicio();
      }// fin try
      catch (Exception e1) {
        // The dialog is placed relative to the parent of the component that fired the event.
        JOptionPane.showMessageDialog( ( (Component) moEvento.getSource()).getParent(),
                                      e1.getMessage());
        activarBarra(false);
        cambiarNotificacionEstado(PFC_Constantes.ESTADO_DESCONECTADO);
        moBotonConectar.setEnabled(true);
        return;
      }// fin catch

      // Progress values are fixed steps: 65 after the peer starts, 85 after the update request, 90
      // after additions, 100 when done.
      cambiarProgresoBarra(65);
      // Registering the peer here is what lets Disconnect later stop it through the main window.
      PFC_Constantes.getPrincipal(moEvento).setComunicaciones(loPeer);

      /* Pedir a superpeer las modificaciones realizadas en el resto
       * de componentes haya visto
       */
      try {
        moLog.debug("Se inicia proceso para pedir los cambios realizados en el resto de " +
                    "componentes del Grupo");
        // The update request carries the document list returned by obtenerMisNoDocumentos for this
        // node. If it fails, the user is warned but the connection continues.
        PFC_Mensaje loMensaje = new PFC_Mensaje(PFC_Constantes.NODO_ID,
                                                PFC_Mensaje.TIPO_PETICION_ACTUALIZACION);
        loMensaje.setDocumentos(moGestionBD.obtenerMisNoDocumentos(PFC_Constantes.NODO_ID));
        loPeer.enviarMensaje(loMensaje,null);
        moLog.debug("Proceso para pedir los cambios realizados en el resto de " +
                    "componentes del Grupo REALIZADO");
      }// fin try
      catch (Exception e1) {
        moLog.error("No se ha podido pedir a SuperPeer las actualizaciones disponibles:" +
                    e1);
        // Casts the event source to JButton, which holds because this listener is attached only to
        // the Connect button.
        JOptionPane.showMessageDialog( ( (JButton) moEvento.getSource()).getParent(),
                                      PFC_Constantes.AVISO_ERROR_PEDIR_SP_ACTUALIZACIONES);
      }// fin catch
      cambiarProgresoBarra(85);

      /* Enviar mis cambios al SuperPeer */
      try {
        // One envelope collects every addition, deletion and edit, so the group receives all local
        // changes in a single send.
        PFC_Mensaje loEnvio = new PFC_Mensaje(PFC_Constantes.NODO_ID,
                                              PFC_Mensaje.TIPO_ENVIO_ACTUALIZACIONES);

        // Each row is a String[]: [0] document id, [1] name, [2] a value used with the node id and
        // name to build the physical file name, [3] the date text parsed by obtenerFecha.
        Vector loDatos = moGestionBD.obtenerCambiosAlta();
        PFC_Mensaje loMensaje = null;
        String[] lvsDatos = null;

        for (int i = 0; i < loDatos.size(); i++) {
          lvsDatos = (String[]) loDatos.elementAt(i);
          loMensaje = new PFC_Mensaje(PFC_Constantes.NODO_ID, PFC_Mensaje.TIPO_NUEVO);
          loMensaje.setNombreDocumento(lvsDatos[1]);
          loMensaje.setIdDocumento(lvsDatos[0]);
          loMensaje.setFechaDocumento(PFC_JxtaUtilidades.obtenerFecha(lvsDatos[3]));
          loMensaje.setPropietario(PFC_Constantes.NODO_ID);
          String lsNomFisico = PFC_Constantes.componeNomDocFisico(lvsDatos[2],
              PFC_Constantes.NODO_ID, lvsDatos[1]);
          // The file is read in full into the message, so large documents make the envelope large.
          loMensaje.setContenido(PFC_ManejoFicheros.getFicheroByteArray(lsNomFisico));
          loEnvio.addActualizacion(loMensaje);
        } // fin for

        cambiarProgresoBarra(90);
        // Deletions carry only the document id from element [0].
        loDatos = moGestionBD.obtenerCambiosBaja();
        loMensaje = null;
        lvsDatos = null;

        for (int i = 0; i < loDatos.size(); i++) {
          lvsDatos = (String[]) loDatos.elementAt(i);
          loMensaje = new PFC_Mensaje(PFC_Constantes.NODO_ID, PFC_Mensaje.TIPO_BAJA);
          loMensaje.setIdDocumento(lvsDatos[0]);
          loEnvio.addActualizacion(loMensaje);
        } // fin for

        // The keys are document ids, and each value is the Vector of changes for that document.
        Hashtable loDocs = moGestionBD.obtenerCambiosDocs();

        for (Enumeration loCambios = loDocs.keys(); loCambios.hasMoreElements(); ) {
          String lsIdDoc = (String) loCambios.nextElement();
          // Built with the single-argument constructor, so the origin peer is set explicitly on
          // the next line.
          loMensaje = new PFC_Mensaje(PFC_Mensaje.TIPO_CAMBIO);
          loMensaje.setPeerOrigen(PFC_Constantes.NODO_ID);
          loMensaje.setIdDocumento(lsIdDoc);

          Object[] loValores = moGestionBD.obtenerDocumento(lsIdDoc);
          // Element [2] of the stored document is read as a Long in milliseconds and wrapped in a
          // java.sql.Date.
          loMensaje.setFechaDocumento(new Date( ( (Long) loValores[2]).longValue()));

          loMensaje.setCambio( (Vector) loDocs.get(lsIdDoc));
          loEnvio.addActualizacion(loMensaje);
        } // fin for
        // Sending happens only after all three lists are built, so an error while reading rows or
        // files means nothing is sent.
        loPeer.enviarMensajeGrupo(loEnvio);
        
        // Pending changes are cleared only after the send returns normally; if any earlier step
        // throws, they stay stored for the next connect.
        moGestionBD.eliminarCambios(null);
      }// fin try
      catch (Exception e1) {
        moLog.error("No se ha podido enviar a SuperPeer los cambios realizados:" + e1);
        JOptionPane.showMessageDialog( ( (JButton) moEvento.getSource()).getParent(),
                                      PFC_Constantes.AVISO_ERROR_ENVIAR_MODIFICACIONES);
        // El peer ya estaba arrancado: se para, como al desconectar
        PFC_Constantes.getPrincipal(moEvento).pararComunicaciones();
        // The status is reset after the peer is stopped, matching the disconnect path, and
        // ESTOY_CONECTADO is left unchanged.
        cambiarNotificacionEstado(PFC_Constantes.ESTADO_DESCONECTADO);
        activarBarra(false);
        moBotonConectar.setEnabled(true);
        return;
      }// fin catch

      cambiarProgresoBarra(100);
      
      /* Marcar como conectado */
      PFC_Constantes.ESTOY_CONECTADO = true;
      cambiarNotificacionEstado(PFC_Constantes.ESTADO_CONECTADO);

      moBotonDesconectar.setEnabled(true);
      moBotonConectar.setEnabled(false);
      activarBarra(false);
      // Elapsed time is recorded only for successful connections; both failure returns skip it.
      moRendimiento.tiempo();
    }
        
  } // fin clase PFC_Lanzadera
  
} // fin clase PFC_PanelConectarConexion

package pfc.prototipo.jxta.superpeer;

import java.net.DatagramPacket;
import java.util.Vector;

import net.jxta.socket.JxtaMulticastSocket;

import org.apache.log4j.Logger;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.PFC_ManejoFicheros;
import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;
import pfc.prototipo.jxta.PFC_Mensaje;
import pfc.prototipo.rendimiento.PFC_Rendimiento;

/**
 * <p>Title: SuperPeer</p>
 * <p>Description: PFC Clase para gestionar la comunicacion por el
 * canal Multicast </p>
 *
 */
public class PFC_SPGestorComunicacionMC implements Runnable {

    //Logger para control de errores
    private static final Logger moLog = Logger.getLogger(PFC_SPGestorComunicacionMC.class);
    //MulticastSocket sobre el que escuchara los mensajes
    private JxtaMulticastSocket moSocket = null;
    //Para ejecucion continua;
    private volatile boolean mbSeguir = true;
    //Acceso a la BBDD
    private PFC_BDGestion moGestionBD = null;

    /**
     * Both arguments are stored as given. run uses the socket and the handlers use the database
     * access, with no null check.
     */
    public PFC_SPGestorComunicacionMC(JxtaMulticastSocket poSocket, PFC_BDGestion poGestionBD) {
        moLog.debug("Se instancia Thread de Gestion de Comunicaciones Multicast para SuperPeer<"+PFC_Constantes.NODO_NOMBRE+">");
        //Socket
        this.moSocket = poSocket;
        //Acceso a la BBDD
        this.moGestionBD= poGestionBD;
    }

    /**
     * Thread. Se define  y llama asincronamente a la recepcion de datos por el
     * Tipo MultiCast
     */
    @Override
    public void run() {
        //Buffer para lectura y parametro para el socket para el recepcion de datos
        byte[] loBuffer = null;
        // A new buffer and packet are made on every pass, so the array handed to tratarMensaje is
        // never overwritten by a later receive.
        DatagramPacket loPaquete = null;
        // This catch is outside the loop, so any receive failure ends listening for good. Errors
        // while handling a message are caught in tratarMensaje and do not stop the loop.
        try {
            moLog.info("Se inicia proceso de escucha de mensajes por el canal MultiCast");
            // The flag is read only here, before each blocking receive, so after terminarProceso
            // the thread keeps waiting until one more packet arrives or the socket throws.
            while (mbSeguir) {
                //Creo el espacio de almacenamiento de recepcion de datos
                loBuffer = new byte[65536];
                //Inicializo los DatagramPacket
                loPaquete = new DatagramPacket(loBuffer, loBuffer.length);
                moLog.info("Canal Multicast del SuperPeer<"+PFC_Constantes.NODO_NOMBRE+"> se queda a la espera de recibir mensajes");
                System.out.println("*****************Canal Multicast del SuperPeer<"+PFC_Constantes.NODO_NOMBRE+"> se queda a la espera de recibir mensajes");
                //Queda a la espera......
                moSocket.receive(loPaquete);
                moLog.info("Canal Multicast del SuperPeer<"+PFC_Constantes.NODO_NOMBRE+"> ha recibido un mensaje..Pasa a su tratamiento");
                System.out.println("***********Canal Multicast del SuperPeer<"+PFC_Constantes.NODO_NOMBRE+"> ha recibido un mensaje de<"+loBuffer.length+">");
                //Trato el mensaje
                tratarMensaje(loPaquete.getData());
            }
        } catch (Exception e) {
            moLog.error("Problemas al recibir mensajes del tipo Multicast:"+e.getMessage());
        }
    }

    /**
     * Gestiona el mensaje recibido en el canal Multicast
     * @param poMensajeBytes - byte[] - contenedor de objeto recibido
     */
    private void tratarMensaje(byte[] poMensajeBytes) {
        PFC_Mensaje loMensaje = null;
        // The whole 65536-byte buffer is deserialized, not just the received length. A failed cast
        // or deserialization is only logged, and the loop waits for the next packet.
        try {
            //Recupero el objeto recibido...
            loMensaje = (PFC_Mensaje) PFC_JxtaUtilidades.convertirByteArrayObject(poMensajeBytes);
            //Trato filtro del tipo de mensaje
            this.trataTipologiaMensaje(loMensaje);
        } catch (Exception e) {
            moLog.error("Problemas al tratar el mensaje:"+e);
        }
    }

    /**
         * Trata la tipología del mensaje para derivar a método encargado
         * @param poMensaje - PFC_Mensaje
         * @throws Exception
          */
        private void trataTipologiaMensaje(PFC_Mensaje poMensaje) throws Exception{
            // The checks are separate ifs rather than else-ifs. This flag is the only record that
            // some branch matched. A type that matches none is just logged and otherwise ignored.
            boolean     lbTratarOk = false;    //Necesario para tratamiento el mensaje
            String      lsTipoMensaje = poMensaje.getTipoMensaje();

            // A null type is logged here and then rejected below. The exception reaches
            // tratarMensaje, so the timing for that message is never printed.
            moLog.info("Mensaje recibio de<" + poMensaje.getPeerOrigen() + "> del Tipo<" + lsTipoMensaje +">");
            System.out.println("***********Mensaje recibio de<" + poMensaje.getPeerOrigen() + "> del Tipo<" + lsTipoMensaje +">");
            //Instancio clase para tomar los valores de rendimiento
            PFC_Rendimiento loRendimiento = new PFC_Rendimiento("(Multicast)"+lsTipoMensaje);
            //filtro del tipo de mensaje
            if (lsTipoMensaje==null) throw new Exception("Tipo de mensaje no informado. NULL");
            //---------------------------------------------------------------------------------------------
            // TIPOS DE MENSAJE 1: DOCUMENTO NUEVO
            //---------------------------------------------------------------------------------------------
            if (lsTipoMensaje.equals(PFC_Mensaje.TIPO_NUEVO)) {
                this.gestionarAltaDocumento(poMensaje);
                lbTratarOk = true;
            }
            //---------------------------------------------------------------------------------------------
            // TIPOS DE MENSAJE 2: DOCUMENTO ELIMINADO
            //---------------------------------------------------------------------------------------------
            if (lsTipoMensaje.equals(PFC_Mensaje.TIPO_BAJA)) {
                this.gestionarBajaDocumento(poMensaje);
                lbTratarOk = true;
            }
            //---------------------------------------------------------------------------------------------
            // TIPOS DE MENSAJE 3: MODIFICACION
            //---------------------------------------------------------------------------------------------
            if (lsTipoMensaje.equals(PFC_Mensaje.TIPO_CAMBIO)) {
                this.gestionarModificacionDocumento(poMensaje);
                lbTratarOk = true;
            }
            //---------------------------------------------------------------------------------------------
            // TIPOS DE MENSAJE 4: ENVIO DE UNA SERIE DE ACTUALIZACIONES AGRUPADAS
            //---------------------------------------------------------------------------------------------
            if (lsTipoMensaje.equals(PFC_Mensaje.TIPO_ENVIO_ACTUALIZACIONES)) {
                // This handler calls back into this method for each message in the package, so
                // nested packages are also handled. An exception from any inner message stops the
                // rest of the package.
                this.gestionarActualizaciones(poMensaje);
                lbTratarOk = true;
            }
            //---------------------------------------------------------------------------------------------
            // FIN TRATAMIENTO DE MENSAJES
            //---------------------------------------------------------------------------------------------
            //Compruebo que se ha tratado el mensaje
            if (!lbTratarOk) {
                moLog.info("Tpo de mensaje desconocido<"+lsTipoMensaje+">");
            }
            //Saco por pantalla el tiempo consumido para el proceso
            loRendimiento.tiempo();
        }

    /**
     * Trata mensajes de tipo alta recibidos en PFC_Mensaje
     * @param poMensaje
     * @throws Exception
     */
  private void gestionarAltaDocumento(PFC_Mensaje poMensaje) throws Exception{
      // The content is written to the file before the database insert. If guardarDocumentoSP
      // throws, the file step has already run.
      String lsNombreDocumento = null;    //Nombre de documento fisico

      moLog.info("Se inicia proceso de tratamiento mensaje tipo<"+poMensaje.getTipoMensaje()+"> recibido desde<"+poMensaje.getPeerOrigen()+">");
      //Cargo el nombre del fichero fisico
      lsNombreDocumento = PFC_Constantes.componeNomDocFisico(PFC_Constantes.DIRECTORIO,poMensaje.getPropietario(),poMensaje.getNombreDocumento());
      //Inserto contenido
      PFC_ManejoFicheros.getByteArrayFile(lsNombreDocumento,poMensaje.getContenido());
      //Alta documento en BBDD
      moGestionBD.guardarDocumentoSP(poMensaje.getIdDocumento(),poMensaje.getPropietario(),poMensaje.getNombreDocumento(),
                                     poMensaje.getFechaDocumento(),PFC_Constantes.DIRECTORIO);
      moLog.info("Proceso de tratamiento mensaje tipo<"+poMensaje.getTipoMensaje()+"> recibido desde<"+poMensaje.getPeerOrigen()+"> REALIZADO!");
  }

  /**
     * Trata mensajes de tipo baja recibidos en PFC_Mensaje
     * @param poMensaje
     * @throws Exception
     */
    private void gestionarBajaDocumento(PFC_Mensaje poMensaje) throws Exception{
        // The row is read by position: [0] directory, [1] document name and [3] owner. These are
        // passed to componeNomDocFisico in the same order as in the new-document case (directory,
        // owner, name).
        Object[] loDatos;               //Obtencion de datos de maestro
        String lsNomFisico = null;      //Nombre del fichero fisico a eliminar

        // obtenerDocumento must run before the deletes, because the file name is built from that
        // row. Both records are removed before loDatos is used, so a missing row fails only after
        // they are gone.
        moLog.info("Se inicia proceso de tratamiento mensaje tipo<"+poMensaje.getTipoMensaje()+"> recibido desde<"+poMensaje.getPeerOrigen()+">");
        //Recuperar documento
        loDatos = moGestionBD.obtenerDocumento(poMensaje.getIdDocumento());
        //Elimino registro de documento e historial
        moGestionBD.eliminarDocumento(poMensaje.getIdDocumento());
        moGestionBD.eliminarCambios(poMensaje.getIdDocumento());
        //Elimino fichero fisico
        lsNomFisico = PFC_Constantes.componeNomDocFisico((String)loDatos[0],(String)loDatos[3], (String)loDatos[1]);
        // The file is deleted last. If this fails, the database records have already been removed.
        PFC_ManejoFicheros.borrarFichero(lsNomFisico);
        moLog.info("Proceso de tratamiento mensaje tipo<"+poMensaje.getTipoMensaje()+"> recibido desde<"+poMensaje.getPeerOrigen()+"> REALIZADO!");
    }

    /**
     * Trata mensajes de tipo Modificación recibidos en PFC_Mensaje
     * @param poMensaje
     * @throws Exception
     */
    private void gestionarModificacionDocumento(PFC_Mensaje poMensaje) throws Exception{
        // The change rows are written before the master document is flagged as modified. If one
        // insert fails, the flag is not set, but earlier rows stay.
        moLog.info("Se inicia proceso de tratamiento mensaje tipo<"+poMensaje.getTipoMensaje()+"> recibido desde<"+poMensaje.getPeerOrigen()+">");
        //Grabo en DOC_CAMBIOS los cambios realizados en el documento maestro
        this.grabarCambiosRecibidos(poMensaje);
        //Pongo el flag en modo modificado en el documento maestro
        moGestionBD.modificarDocumento(poMensaje.getIdDocumento(),poMensaje.getPeerOrigen(),poMensaje.getFechaDocumento());
        moLog.info("Proceso de tratamiento mensaje tipo<"+poMensaje.getTipoMensaje()+"> recibido desde<"+poMensaje.getPeerOrigen()+"> REALIZADO!");
    }

    /**
     * Se inicia grabacion de los eventos sobre el documento tratado
     * @param poMensaje -PFC_Mensaje- Mensaje recibido con los cambios
     * @throws Exception
     */
    public void grabarCambiosRecibidos(PFC_Mensaje poMensaje) throws Exception {
        // Each element must be a String[] of at least four entries: [0] node, [1] change type, [2]
        // value, [3] order. A null collection records nothing, and the loop exits without an
        // exception.
        Vector  loCambios;  //Coleccion con los cambios realizados
        String[] lvsCambio; //Array con un registro de cambio

        //Obtengo coleccion con los cambios realizados
        loCambios =poMensaje.getCambio();
        moLog.debug("Peticion para grabar en documentos cambios. "+
                         "Numero de cambios detectados<"+(loCambios==null?0:loCambios.size())+">");
        //Recorro el número de cambios para su grabacion
        for (int i = 0; loCambios != null && i < loCambios.size(); i++) {
            //Array con un evento
            lvsCambio = (String[]) loCambios.get(i);
            System.out.println("Nodo<"+lvsCambio[0]+">"+"Tipo de cambio<"+lvsCambio[1]+">Orden<"+lvsCambio[3]+"> Valor:\n"+lvsCambio[2]);
            // Grabo en DOC_CAMBIOS
            moGestionBD.altaNotificacion(poMensaje.getIdDocumento(),PFC_Constantes.NOTIFICACION_MODIFICACION,poMensaje.getFechaDocumento(),
                                         lvsCambio[0], //Nodo
                                         lvsCambio[1], //Tipo Cambio
                                         lvsCambio[2], //Valor
                                         lvsCambio[3] //Orden del documento
                                         );
        }
        moLog.debug("Grabado en DOC_CAMBIOS cambios. "+
                          "Numero de cambios grabados<"+(loCambios==null?0:loCambios.size())+">");
    }


    /**
     * Trata un paquete de actualizaciones agrupadas, derivando cada mensaje a su tratamiento
     * @param poMensaje PFC_Mensaje con la informacin de todas las actualizaciones
     */
    private void gestionarActualizaciones( PFC_Mensaje poMensaje) throws Exception{
        // Each element of the package must be a PFC_Mensaje. A null collection counts as zero, so
        // the loop does not run.
        PFC_Mensaje loMensaje=null; //Mensaje con cada actualización del paquete de actualizaciones ( TIPO_ENVIO_ACTUALIZACIONES)
        Vector      loActualizaciones; //Coleccion de mensajes del paquete
        int         liCambios; //Numero de cambios del paquete

            moLog.info("Se inicia proceso de tratamiento mensaje tipo<"+poMensaje.getTipoMensaje()+"> recibido desde<"+poMensaje.getPeerOrigen()+">");
            //obtengo el conjunto de mensajes del paquete TIPO_ENVIO_ACTUALIZACIONES
            loActualizaciones = poMensaje.getActualizaciones();
            // The size is read once, so the loop covers only the elements present at this moment.
            liCambios = (loActualizaciones != null ? loActualizaciones.size() : 0);
            moLog.info("Numero de cambios indicados<" + liCambios + ">");
            //Bucle de actualizaciones
            for (int i = 0; i < liCambios; i++) {
                //Recupero mensaje
                loMensaje = (PFC_Mensaje)loActualizaciones.elementAt(i);
                //Trato mensaje
                this.trataTipologiaMensaje(loMensaje);
            }
            moLog.info("Proceso de tratamiento mensaje tipo<"+poMensaje.getTipoMensaje()+"> recibido desde<"+poMensaje.getPeerOrigen()+"> REALIZADO!");
        }

    /**
     * Parara el thread del proceso
     */
    public void terminarProceso() {
        //Control para finalizar la ejecucion
        mbSeguir = false;
    }

}

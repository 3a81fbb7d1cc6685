package pfc.prototipo.jxta.superpeer;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.jxta.socket.JxtaServerSocket;

import org.apache.log4j.Logger;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.PFC_ManejoFicheros;
import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;
import pfc.prototipo.jxta.PFC_Mensaje;
import pfc.prototipo.rendimiento.PFC_Rendimiento;

/**
 * Objeto encargado de:
 *      1) Recibir mensajes por el Canal Unicast
 *      2) Inspeccionar el tipo de mensaje recibido y generar la respuesta:     
 *          a) Peticion de actualizaciones por parte de un peer
 *          b) Peticion de alta de documento
 * 
 * Por tanto, el objeto en cuestion debera: a) fabricar el mensaje y b) calcular si hay documentos a dar de baja,
 * enviar avisos de alta, o enviar las actualizaciones de los docs ya existentes
 *  
 */

public class PFC_SPGestorComunicacion implements Runnable {
    
    /**
     * Connections are served one at a time on the thread that runs run(). Each one is read,
     * answered and closed before the next accept, so a slow peer delays all others.
     */
    private static final Logger moLog = Logger.getLogger(PFC_SPGestorComunicacion.class);
    private JxtaServerSocket moSocket = null;
    private volatile boolean mbSeguir = true;  
    private PFC_BDGestion moGestionBD = null;

    public PFC_SPGestorComunicacion(JxtaServerSocket poSocket, PFC_BDGestion poGestionBD) {
        this.moSocket = poSocket;
        this.moGestionBD = poGestionBD;
    }

    /*
     * Se recibe/envian mensajes
     */
    @Override
    public void run() {
        Socket loSocket = null;
        PFC_Mensaje loRespuesta = null;
        OutputStream loSalida = null;
        DataOutput loDatosSalida = null;
        byte[] loDatos = null;
        
        try {
            moLog.info("Se inicia proceso de escucha de mensajes por el canal UniCast");
            while (mbSeguir) {
                // 0) Quedarse a la espera de recibir mensajes por el canal UniCast              
                moLog.info("Canal Unicast del SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> se queda a la espera de recibir mensajes");
                System.out.println("*****************Canal Unicast del SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> se queda a la espera de recibir mensajes");
               
                try {
                    // 1) Se recibe el mensaje
                    loSocket = moSocket.accept();
                    moLog.info("Canal Unicast del SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> ha recibido un mensaje..Pasa a su tratamiento");
                    System.out.println("*******************Canal Unicast del SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> ha recibido un mensaje..Pasa a su tratamiento");
                    if (loSocket != null) {
                        // 2) Se trata el mensaje
                        loRespuesta = tratarMensaje(loSocket);
                        // 3) Se contesta el mensaje (si procede)
                        if (loRespuesta != null) {
                            loSalida = loSocket.getOutputStream();
                            loDatosSalida = new DataOutputStream(loSalida);
                            loDatos = PFC_JxtaUtilidades.convertirObjectByteArray(loRespuesta);
                            int liTamano = loDatos.length;
                            moLog.info("Se va a enviar mensaje contestación con Tamaño<" + liTamano + ">");
                            System.out.println("***********Se va a enviar mensaje contestación con Tamaño<" + liTamano + ">");
                            // The reply uses the same framing that tratarMensaje reads: a 4-byte
                            // big-endian length from DataOutputStream, then exactly that many
                            // bytes of the serialized message. Changing either side alone breaks
                            // the peer's read.
                            loDatosSalida.writeInt(liTamano);
                            loSalida.write(loDatos);
                            loSalida.flush();
                            loSalida.close();
                        }
                    } else {
                        moLog.info("Canal Unicast del SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> ha recibido un mensaje con socket NULL");
                        System.out.println("*******************Canal Unicast del SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> ha recibido un mensaje con socket NULL");
                    }
                } catch (Exception e) {
                    
                    // A failure on one connection is only logged, and the loop goes on to the next
                    // accept.
                    moLog.error("Problemas al procesar un mensaje recibido por el canal Unicast:" + e);
                } finally {
                    if (loSocket != null) {
                        // This runs whether or not handling succeeded, so every accepted
                        // connection is closed before the next accept. An IOException thrown by
                        // close is outside the inner catch, so it reaches the outer catch and ends
                        // the listening loop.
                        loSocket.close();
                    }
                }
            }
        } catch (Exception e) {
           
            // Reaching here ends run(), and the node stops answering unicast messages.
            moLog.error("Problemas al recibir mensajes del tipo Unicast:" + e.getMessage());
        }
    }

    private PFC_Mensaje tratarMensaje(Socket poSocket) {
        PFC_Mensaje loMensaje = null;
        InputStream loInput = null;
        DataInput loDatosIn = null;
        int liTam = 0;
        byte[] loDatos = null;
        PFC_Mensaje loRespuesta= null;

        try {
            
            moLog.debug("Peticion de tratar un mensaje recibido por el canal Unicast: Socket<" + poSocket + ">");
            
            loInput = poSocket.getInputStream();
            loDatosIn = new DataInputStream(loInput);
            moLog.debug("Canales de entrada abiertos..");
                
            // 1) Se obtiene el mensaje
            liTam = loDatosIn.readInt();                         
            moLog.debug("Mensaje recibido de Tamanyo<" + liTam + ">");
            // The length comes from the remote peer, so it is checked before it is used to size
            // the buffer.
            PFC_JxtaUtilidades.validarTamano(liTam);
            loDatos = new byte[liTam];
            // readFully blocks until all liTam bytes arrive and throws EOFException if the peer
            // closes first, so a truncated message never reaches deserialization.
            loDatosIn.readFully(loDatos);
            loMensaje = (PFC_Mensaje) PFC_JxtaUtilidades.convertirByteArrayObject(loDatos);           
            moLog.info("Mensaje recibido de<" + loMensaje.getPeerOrigen() + "> y Tipo<" + loMensaje.getTipoMensaje()  + ">");
            System.out.println("**********Mensaje recibido de<" + loMensaje.getPeerOrigen() + "> y Tipo<" + loMensaje.getTipoMensaje()  + ">");
                
            //PARA MEDIR RENDIMIENTO
            PFC_Rendimiento loRendimiento = new PFC_Rendimiento("(Unicast)" + loMensaje.getTipoMensaje());
                
            // 2) Se procesa el mensaje segun su tipo
            // a) Gestionar Peticion de actualizaciones por parte de un Peer                        
            if (loMensaje.getTipoMensaje().equals(PFC_Mensaje.TIPO_PETICION_ACTUALIZACION)) {
                    // The two checks are independent. Any other message type, or any exception
                    // while reading or processing, leaves loRespuesta null, and run then closes
                    // the connection without replying.
                    loRespuesta = gestionarPeticionActualizaciones(loMensaje);
            }
            // b) Gestionar Peticion de envio de un documento por parte de un DataCenter
            if (loMensaje.getTipoMensaje().equals(PFC_Mensaje.TIPO_PETICION_ALTA)) {
                    loRespuesta = gestionarPeticionAlta(loMensaje);
            }
                
            //PARA MEDIR RENDIMIENTO
            loRendimiento.tiempo();
                
        } catch (Exception e) {          
            moLog.error("Problemas al tratar el mensaje Unicast:" + e);            
        } finally {
            try {
                loInput.close();
            } catch (Exception e) {
                moLog.error("Problemas al cerrar los datos de entrada:" + e.getMessage()); 
            }
        }

        return loRespuesta;
    }
    
    /*
     *  GESTION LAS ACTUALIZACIONES QUE LE HA RECLAMADO UN PEER
     * 
     */
    private PFC_Mensaje gestionarPeticionActualizaciones(PFC_Mensaje poMensaje) throws Exception {

        Hashtable loDocsSuperPeer = null;      // Docs. del SuperPeer no pertenecientes al Peer en cuestion
        Hashtable loDocsPeer = null;           // Docs claves que tiene el PEER en cuestion
        Enumeration loKeys = null;             // Keys de los elementos que haran falta         
        String[] lvsDatos = null;              // Datos del documento potencial a buscar (peerOrigen, nomDoc, fechaActualizacion)       
        String lsIdDoc = null;                 // Id del documento potencial a buscar
        PFC_Mensaje loMensaje = null;          // Mensaje unitario a anyadir a la respuesta
        // The reply is a container. Each baja, alta or cambio is added to it as a nested message
        // through addActualizacion, and an empty container is still returned when nothing differs.
        PFC_Mensaje loRespuesta = new PFC_Mensaje(PFC_Constantes.NODO_ID,PFC_Mensaje.TIPO_ACTUALIZACION); //Mensaje respuesta
        String lsFechaSuperPeer = null;        // Fecha ultima modificacion 
        String lsFechaPeer = null;             // Fecha ultima actualizacion de la informacion
        Vector loActualizaciones = null;       // Vector con las actualizaciones de un documento    

        moLog.info("Se inicia proceso de tratamiento mensaje tipo<" + poMensaje.getTipoMensaje() + "> recibido desde<" + poMensaje.getPeerOrigen() + ">");

        // 0) Se obtiene la informacion del Peer y del SuperPeer
        // Documentos que el SuperPeer conoce pero que NO son exclusivos del Peer en cuestion 
        // Cada elemento de loDocsSuperPeer contiene un array de String con informacion acerca del documento        
        loDocsSuperPeer = moGestionBD.obtenerMisNoDocumentos(poMensaje.getPeerOrigen());
        // Documentos con sus claves recibidos en el mensaje
        // Cada elemento de loDocsPeer contiene un array de String con los datos del documento        
        loDocsPeer = poMensaje.getDocumentos();
        System.out.println("***********SuperPeer tiene<" + ((loDocsSuperPeer != null) ? loDocsSuperPeer.keySet().size():0) + ">" + "documentos que no son del peticionario. Y el peticionario"+
                " tiene<" + ((loDocsPeer != null) ? loDocsPeer.keySet().size():0) + ">" + "documentos no suyos");

        // 1) Se obtienen las bajas
        // Documentos que el DataCenter tiene y el SuperPeer no            
        loKeys = loDocsPeer.keys();          
        while (loKeys.hasMoreElements()) {
            lsIdDoc = (String)loKeys.nextElement();           
            // Si el DataCenter tiene un documento que no es suyo y no lo tiene el SuperPeer => Aviso Baja 
            if (loDocsSuperPeer.get(lsIdDoc) == null) {
                moLog.debug("Se detecta documento a dar de baja. Documento<" + lsIdDoc  + ">");
                lvsDatos = (String[]) loDocsPeer.get(lsIdDoc); 
                // Mensaje para indicar la baja de un documento al peer
                loMensaje = new PFC_Mensaje(PFC_Mensaje.TIPO_BAJA);
                loMensaje.setIdDocumento(lsIdDoc);
                loMensaje.setPeerOrigen(lvsDatos[0]);
                loMensaje.setNombreDocumento(lvsDatos[1]);                                       
                loRespuesta.addActualizacion(loMensaje);
            }
           
        }
            
        // Documentos que el SuperPeer conoce pero que el DataCenter no posee
        loKeys = null;
        // Second pass, over the SuperPeer's ids: an id the peer lacks produces TIPO_AVISO_ALTA,
        // and a shared id is checked for newer changes. Here lvsDatos is the SuperPeer's record,
        // so the name, origin and date sent are the SuperPeer's.
        loKeys = loDocsSuperPeer.keys();
        while (loKeys.hasMoreElements()) {
            lsIdDoc = (String)loKeys.nextElement();            
            lvsDatos = (String[]) loDocsSuperPeer.get(lsIdDoc);
                        
            // Si el DataCenter NO tiene el documento seleccionado en su equipo =>Aviso alta
            if (loDocsPeer.get(lsIdDoc) == null) {
                moLog.debug("Se detecta documento a dar de alta. Documento<" + lsIdDoc  + ">");
                // Obtenemos los datos necesarios para cumplimentar el mensaje de Aviso alta de documento                    
                loMensaje = new PFC_Mensaje(PFC_Mensaje.TIPO_AVISO_ALTA);
                loMensaje.setIdDocumento(lsIdDoc);
                loMensaje.setPeerOrigen(lvsDatos[0]);
                loMensaje.setNombreDocumento(lvsDatos[1]);                
                loMensaje.setFechaDocumento(PFC_JxtaUtilidades.obtenerFecha(lvsDatos[2]));
                loRespuesta.addActualizacion(loMensaje);
                moLog.debug("Mensaje aviso de alta creado.");
            } else {
                
                // 2) Comprobación de si hay que actualizar datos del documento o no                               
                // Obtener fecha ultima actualizacion de un documento concreto de la info del Peer y del SuperPeer                             
                lsFechaSuperPeer = ((String[]) loDocsSuperPeer.get(lsIdDoc))[2];
                lsFechaPeer = ((String[]) loDocsPeer.get(lsIdDoc))[2];
                    
                // Si el DataCenter NO tiene las mismas modificaciones del documento seleccionado que el SuperPeer => Aviso de cambio
                if (hayQueActualizar(lsFechaSuperPeer, lsFechaPeer) == true) {
                    moLog.info("Se ha detectado una actualizacion del documento<" + lsIdDoc + ">");
                    // 3) Se obtienen las actualizaciones del documento SELECCIONADO                       
                    // Obtenemos las actualizaciones del documento proveniente de las tablas de la BDD
                    loActualizaciones = moGestionBD.obtenerCambiosDocumento(lsIdDoc,PFC_Constantes.NOTIFICACION_MODIFICACION,PFC_JxtaUtilidades.obtenerFecha(lsFechaPeer));
                    moLog.info("Numero de actualizaciones<" + ((loActualizaciones == null) ? 0:loActualizaciones.size()) + 
                                                 "> para el documento<" + lsIdDoc + ">");
                    // 4) Se compone el mensaje a enviar al Peer
                    loMensaje = new PFC_Mensaje(PFC_Mensaje.TIPO_CAMBIO);
                    loMensaje.setNombreDocumento(lvsDatos[1]);
                    loMensaje.setPeerOrigen(lvsDatos[0]);
                    loMensaje.setIdDocumento(lsIdDoc);
                    loMensaje.setFechaDocumento(PFC_JxtaUtilidades.obtenerFecha(lvsDatos[2]));
                    loMensaje.setCambio(loActualizaciones);
                    
                    loRespuesta.addActualizacion(loMensaje);
                    moLog.debug("Mensaje aviso de modificacion creado.");
                }                    
            }            
        }      
        
           
        moLog.info("Proceso de tratamiento mensaje tipo<" + poMensaje.getTipoMensaje() + "> recibido desde<" + poMensaje.getPeerOrigen() + "> REALIZADO!");
        
        return loRespuesta;
    }

    /* 
     *  Comprobación de si hay que actualizar datos del documento o no
     * 
     */
    private boolean hayQueActualizar(String psFechaSuperPeer, String psFechaPeer) throws Exception {

        System.out.println("***********Se verifica si Peer<" + psFechaPeer + ">"+ " tiene la misma actualizacion del doc que el Superpeer<" + psFechaSuperPeer + ">");
        // Only a strictly later SuperPeer date triggers an update; an equal or older date means
        // the peer is current. For example, 1500 ms against 1000 ms returns true, and 1000 against
        // 1000 returns false.
        if (PFC_JxtaUtilidades.obtenerFecha(psFechaSuperPeer).getTime() > PFC_JxtaUtilidades.obtenerFecha(psFechaPeer).getTime()) {
            return true;           
        } else {
            return false;
        }
    }  
    /*
     *  Gestion de la peticion de alta de un documento: se envia su contenido
     */
    private PFC_Mensaje gestionarPeticionAlta(PFC_Mensaje poMensaje) throws Exception {
        Object[] lvsDocumento = null;                // Informacion acerca de un documento
        PFC_Mensaje loMensaje = null;                // Mensaje a enviar
        String lsIdDoc = poMensaje.getIdDocumento(); // Id del documento potencial a buscar
        String lsNomFisico = null;                   // Nombre fisico del documento
                   
        moLog.info("DataCenter.Peticion para gestionar el envio del alta de documento<" + lsIdDoc + ">");
        //1) Se compone el mensaje
        loMensaje = new PFC_Mensaje(PFC_Mensaje.TIPO_RESPUESTA_ALTA);
        loMensaje.setPeerOrigen(PFC_Constantes.NODO_ID);
        //2) Se obtiene el documento de la BBDD
        lvsDocumento = moGestionBD.obtenerDocumento(lsIdDoc);        
        // The row is read by position. [0], [3] and [1] build the physical file name, [1] is the
        // document name, [2] must be a Long holding milliseconds and [3] is the owner. Reordering
        // the row breaks these casts.
        lsNomFisico = PFC_Constantes.componeNomDocFisico((String) lvsDocumento[0], (String) lvsDocumento[3], (String) lvsDocumento[1]);
        // The whole file is loaded into one byte array and travels inside the serialized reply,
        // whose total length must fit the int prefix written by run().
        loMensaje.setContenido(PFC_ManejoFicheros.getFicheroByteArray(lsNomFisico));
        loMensaje.setNombreDocumento((String) lvsDocumento[1]);
        loMensaje.setFechaDocumento(new Date(((Long) lvsDocumento[2]).longValue()));
        loMensaje.setIdDocumento(lsIdDoc);
        loMensaje.setPropietario((String) lvsDocumento[3]);

        moLog.info("DataCenter.Gestion del envio del alta de documento<" + lsIdDoc + "> REALIZADA");
            
        return loMensaje;
    }

    
    public void terminarProceso() {
        // mbSeguir is volatile so the listening thread sees the change. It is only tested between
        // connections, so a thread blocked in accept keeps waiting until one more connection
        // arrives or accept throws.
        this.mbSeguir = false;
    }
    
}

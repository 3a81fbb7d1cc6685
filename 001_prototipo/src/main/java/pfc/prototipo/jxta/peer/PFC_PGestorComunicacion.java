/*
 * Serves one-to-one requests from other peers over a JXTA server socket, on its own thread. Each
 * accepted connection carries one message framed as a 4-byte length followed by that many
 * serialized bytes. The message is size-checked, deserialized and dispatched by type. Only a
 * TIPO_PETICION_ALTA request produces a reply, built in gestionarPeticionAlta from the document
 * record and file bytes; it is written back with the same framing before the connection is closed.
 * The loop runs until terminarProceso clears the shared volatile flag.
 */
package pfc.prototipo.jxta.peer;

import java.net.Socket;
import java.sql.Date;

import net.jxta.socket.JxtaServerSocket;

import org.apache.log4j.Logger;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.PFC_ManejoFicheros;
import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;
import pfc.prototipo.jxta.PFC_Mensaje;
import pfc.prototipo.rendimiento.PFC_Rendimiento;

public class PFC_PGestorComunicacion implements Runnable {

    private static final Logger moLog = Logger.getLogger( PFC_PGestorComunicacion.class );
    private JxtaServerSocket moSocket = null;  // Socket por donde aparecen los mensajes del grupo
    private volatile boolean mbSeguir = true; // Indica si se debe continuar con el proceso
    private PFC_BDGestion moGestionBD = null;  // Para acceder a la BD.



    /**
     * Consutructor
     * @param poSocket
     * @param poGestionBD
     */
    public PFC_PGestorComunicacion( JxtaServerSocket poSocket, PFC_BDGestion poGestionBD ) {

        this.moSocket = poSocket;
        this.moGestionBD = poGestionBD;

    }

    /**
     * Proceso para escuchar mensajes y tratarlos
     */
    @Override
    public void run() {

        Socket loSocket = null; // Socket con un mensaje
        PFC_Mensaje loRespuesta = null;

        // Para enviar la respuesta
        java.io.OutputStream loSalida = null;
        java.io.DataOutput loDatosSalida = null;

        byte[] loDatos = null;

        try {
            moLog.info( "Se inicia proceso de escucha de mensajes por el canal UniCast" );

            while ( mbSeguir ) {
                moLog.info( "Canal Unicast del Peer<" + PFC_Constantes.NODO_NOMBRE + "> se queda a la espera de recibir mensajes" );
                System.out.println( "*****************Canal Unicast del Peer<" + PFC_Constantes.NODO_NOMBRE + "> se queda a la espera de recibir mensajes" );
                
                try
                {
                    // Blocks until a peer connects; each connection is handled fully on this
                    // thread before the next accept, so requests are served one at a time.
                    loSocket = moSocket.accept();

                    moLog.info( "Canal Unicast del Peer<" + PFC_Constantes.NODO_NOMBRE + "> ha recibido un mensaje..Pasa a su tratamiento" );
                    System.out.println( "*******************Canal Unicast del Peer<" + PFC_Constantes.NODO_NOMBRE + "> ha recibido un mensaje..Pasa a su tratamiento" );

                       if(loSocket != null)
                       {
                         // Returns null for other message types and when reading, deserializing or
                         // building the reply fails, so those connections get no reply.
                         loRespuesta = tratarMensaje( loSocket );
                         
                         
                         // Si se ha obtenido una contestacion hay que enviarla
                        if ( loRespuesta != null ) {
                            loSalida = loSocket.getOutputStream();
							loDatosSalida = new java.io.DataOutputStream(loSalida);

                            loDatos = PFC_JxtaUtilidades.convertirObjectByteArray( loRespuesta );

                            // The reply uses the framing the reader expects: writeInt sends 4
                            // big-endian bytes, so a 1,234-byte reply puts 1,238 bytes on the
                            // wire. DataOutputStream does not buffer, so the length reaches
                            // loSalida before the body written directly to it.
                            int liTamano = loDatos.length;

                            moLog.info("Se va a enviar mensaje contestación con Tamaño<"+liTamano+">" );
                             System.out.println("***********Se va a enviar mensaje contestación con Tamaño<"+liTamano+">" );
                    

                            // Primero se indica el tamaño del mensaje
                            loDatosSalida.writeInt( liTamano );

                            // Se envian el texto
                            loSalida.write( loDatos );

                            loSalida.flush();
                            loSalida.close();
                           
                        }

                    } else {
                        moLog.info( "Canal Unicast del rPeer<" + PFC_Constantes.NODO_NOMBRE + "> ha recibido un mensaje con socket NULL" );
                        System.out.println( "*******************Canal Unicast del Peer<" + PFC_Constantes.NODO_NOMBRE + "> ha recibido un mensaje con socket NULL" );
                    }

                }
                catch(Exception e)
                {
                    // Per-connection failures are logged here so the loop goes on to the next
                    // connection.
                    moLog.error("Problemas al procesar un mensaje recibido por el canal Unicast:"+e);
                }
                finally
                {
                    if(loSocket != null)
                    {
                        loSocket.close();
                    }
                }
            }

        } catch ( Exception e ) {
            moLog.error( "Problemas al recibir mensajes del tipo Unicast:" + e.getMessage() );
        }
    }

    /**
     * Trata el mensaje recibido
     * @param poSocket
     */
    private PFC_Mensaje tratarMensaje( Socket poSocket ) {

        PFC_Mensaje loMensaje = null;
        java.io.InputStream loInput = null;
        java.io.DataInput loDatosIn = null;
        int liTam = 0;
        byte[] loDatos = null;
        PFC_Mensaje loRespuesta = null;

        try {
            moLog.debug("Peticion de tratar un mensaje recibido por el canal Unicast: Socket<"+poSocket+">"  );
            loInput = poSocket.getInputStream();
             loDatosIn = new java.io.DataInputStream( loInput );

            moLog.debug("Canales de entrada abiertos.." );
            // Reads the 4-byte length prefix the sender writes before the serialized message.
            liTam = loDatosIn.readInt();

            moLog.debug("Mensaje recibido de Tamanyo<" + liTam + ">" );
            // Ahora ya se puede crear un vector o array para leer todo
            PFC_JxtaUtilidades.validarTamano( liTam );
            
            // validarTamano above throws for a negative length or one over MENSAJE_TAMANO_MAXIMO,
            // so this allocation never exceeds that limit.
            loDatos = new byte[liTam];
            
            // Se lee todo el array
            loDatosIn.readFully( loDatos );

            // readFully has filled the whole buffer; deserialization runs through FILTRO_MENSAJE,
            // so any class outside its list makes the message fail here.
            loMensaje = ( PFC_Mensaje ) PFC_JxtaUtilidades.convertirByteArrayObject( loDatos );

            moLog.info("Mensaje recibido de<" + loMensaje.getPeerOrigen()+">" +
            		" y Tipo<" + loMensaje.getTipoMensaje() + ">" );
            
            System.out.println("**********Mensaje recibido de<" + loMensaje.getPeerOrigen()+">" +
            		" y Tipo<" + loMensaje.getTipoMensaje() + ">" );

            // Medir en rendimiento
            PFC_Rendimiento loRendimiento = new PFC_Rendimiento( "(Unicast)" + loMensaje.getTipoMensaje() );

            // Se trata el tipo de mensaje de entrada
            if ( loMensaje.getTipoMensaje().equals( PFC_Mensaje.TIPO_PETICION_ALTA ) ) {

                loRespuesta = gestionarPeticionAlta( loMensaje );
            }

            // Skipped when handling throws, since the exception jumps straight to the catch.
            loRendimiento.tiempo();


        } catch ( Exception e ) {
        	moLog.error( "Problemas al tratar el mensaje Unicast:"+e );
        } finally {
            try {
                // If getInputStream failed, loInput is still null and this close throws, which the
                // catch below logs.
                loInput.close();
            } catch ( Exception e ) {
                moLog.error( "Problemas al cerrar los datos de entrada:" + e.getMessage() );

            }
        }


        return loRespuesta;
    }

    /**
     * Gestiona la peticion de alta de un documento procedetne de otro nodo.
     */
    private PFC_Mensaje gestionarPeticionAlta( PFC_Mensaje poMensaje ) throws Exception {

        // The record is expected to hold Strings at index 0 and 1, a Long of epoch milliseconds at
        // index 2 and the owner String at index 3. A missing record or another type throws;
        // tratarMensaje then logs it and the requester gets no reply.
        String lsIdDoc = poMensaje.getIdDocumento();
        moLog.info( "Peticion para gestionar el envio del alta de documento<"+lsIdDoc+">" );

        // Componer mensaje respuesta
        PFC_Mensaje loMensaje = new PFC_Mensaje( PFC_Mensaje.TIPO_RESPUESTA_ALTA );
        // The one-argument constructor leaves the origin null, so it is set to this node here.
        loMensaje.setPeerOrigen( PFC_Constantes.NODO_ID );

        // Se obtiene informacion del documento
        Object[] lvsDocumento = moGestionBD.obtenerDocumento( lsIdDoc );

        // Se obtiene nombre fisico del fichero
        String lsNomFisico = PFC_Constantes.componeNomDocFisico( ( String ) lvsDocumento[0],
        		PFC_Constantes.NODO_ID, ( String ) lvsDocumento[1] );

        // The whole file goes into the reply as one byte array, so the reply size grows with the
        // file.
        loMensaje.setContenido( PFC_ManejoFicheros.getFicheroByteArray( lsNomFisico ) );
        loMensaje.setNombreDocumento((String) lvsDocumento[1] );
        loMensaje.setFechaDocumento(new Date(((Long) lvsDocumento[2]).longValue()));
        loMensaje.setIdDocumento(lsIdDoc);
        loMensaje.setPropietario((String) lvsDocumento[3] );

        moLog.info( "Gestion del envio del alta de documento<"+lsIdDoc+"> REALIZADA" );

        return loMensaje;
    }

    /**
     * Finaliza el procesamiento de mensajes
     */
    public void terminarProceso() {
        // Stops the loop only after the current accept returns and that connection is handled; the
        // server socket is not closed here.
        this.mbSeguir = false;
    }
}

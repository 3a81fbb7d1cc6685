/*
 * Receives multicast datagrams from the peer group on its own thread. Each one is deserialized
 * into a PFC_Mensaje and handed by type to PFC_PeerComun together with the database handler.
 * Messages this node sent itself are dropped by comparing their origin with NODO_ID. A
 * TIPO_ENVIO_ACTUALIZACIONES message is unpacked so that each nested message goes through the same
 * type dispatch. The receive loop runs until terminarProceso clears the shared volatile flag.
 */
package pfc.prototipo.jxta.peer;

import java.net.DatagramPacket;
import java.util.Vector;

import net.jxta.socket.JxtaMulticastSocket;

import org.apache.log4j.Logger;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;
import pfc.prototipo.jxta.PFC_Mensaje;
import pfc.prototipo.rendimiento.PFC_Rendimiento;

/**
 * Proceso que se encarga de gestionar los mensajes de tipo Multicast (entre varios Peers)
 */
public class PFC_PGestorComunicacionMC implements Runnable
{
    private static final Logger moLog = Logger.getLogger(PFC_PGestorComunicacionMC.class);

    private JxtaMulticastSocket moSocket = null;  // Socket por donde aparecen los mensajes del grupo
    private volatile boolean mbSeguir = true; // Indica si se debe continuar con el proceso
    private PFC_BDGestion moGestionBD = null;  // Para acceder a la BD.

    
    /**
     * Consutructor
     * @param poSocket
     * @param poGestionBD
     */
    public PFC_PGestorComunicacionMC(JxtaMulticastSocket poSocket, PFC_BDGestion poGestionBD) 
    {
        moSocket = poSocket;
        moGestionBD = poGestionBD;
    }
    
    /**
     * Proceso para escuchar mensajes y tratarlos
     */
    public void run() 
    {      
        byte[] loBuffer = null;
              
        try 
        {
            moLog.info("Se inicia proceso de escucha de mensajes por el canal MultiCast");
            
             while ( mbSeguir ) 
            {
            	 // A new buffer and packet are made on each pass, so every receive starts with the
            	 // full 65536-byte length; a serialized message larger than that does not fit
            	 // here.
            	 loBuffer = new byte [65536];
                 
                 DatagramPacket loPaquete = new DatagramPacket(loBuffer, loBuffer.length);

                moLog.info("Canal Multicast del Peer<"+ PFC_Constantes.NODO_NOMBRE +"> se queda a la espera de recibir mensajes");
                
                System.out.println("*****************Canal Multicast del Peer<"+ PFC_Constantes.NODO_NOMBRE +"> se queda a la espera de recibir mensajes");
               
                // Blocks until a datagram arrives; an exception here is not caught inside the
                // loop, so it ends the receive thread through the outer catch.
                moSocket.receive( loPaquete );
     		        
                moLog.info("Canal Multicast del Peer<"+ PFC_Constantes.NODO_NOMBRE +"> ha recibido un mensaje..Pasa a su tratamiento");
                
                System.out.println("***********Canal Multicast del Peer<"+ PFC_Constantes.NODO_NOMBRE +"> ha recibido un mensaje");
                
                
                // Passes the whole buffer rather than the first getLength() bytes; readObject
                // reads one object from the start and leaves the unused tail.
                tratarMensaje(loPaquete.getData());
            }
        } 
        catch (Exception e) 
        {
            moLog.error("Problemas al recibir mensajes del tipo Multicast:" + e.getMessage() );
        }
    }
    
    /**
     * Trata el mensaje recibido
     * @param poDatos
     */
    private void tratarMensaje(byte[] poDatos)  
    {
        PFC_Mensaje loMensaje = null;        
        
        try
        {
           loMensaje = (PFC_Mensaje)PFC_JxtaUtilidades.convertirByteArrayObject(poDatos);
        
           // Any failure while deserializing or handling is logged here, so one bad message does
           // not stop the receive loop.
           trataTipologiaMensaje(loMensaje);
                               
        }
        catch(Exception e)
        {
          moLog.error("Problemas al tratar el mensaje:"+e);
        }
    }
    
    /**
     * Trata el mensaje recibido indicado
     * @param poMensaje
     */
     private void trataTipologiaMensaje(PFC_Mensaje poMensaje) throws Exception
     {
         boolean lbTratarOk = false;
         
         String lsTipoMensaje = poMensaje.getTipoMensaje();
         // A message with a null origin throws on the equals below and is logged by tratarMensaje
         // without being applied.
         String lsPeerOrigen = poMensaje.getPeerOrigen();
         
         // Si el mensaje ha sido gnerado por el mismo peer no se trata.
         if(!lsPeerOrigen.equals(PFC_Constantes.NODO_ID))
         {
         
	         moLog.info("Mensaje recibio de<"+lsPeerOrigen+"> del Tipo<"+lsTipoMensaje+">");
	         System.out.println("***********Mensaje recibio de<"+lsPeerOrigen+"> del Tipo<"+lsTipoMensaje+">");
	         
	         // Medir en rendimiento
	         PFC_Rendimiento loRendimiento = new PFC_Rendimiento("(Multicast)" + lsTipoMensaje);
	                      
	       
	        // This check comes after the log line and the PFC_Rendimiento creation, so a null type
	        // is still logged and passed as "(Multicast)null" before it throws.
	        if(lsTipoMensaje == null)
	        {
	            throw new Exception("Tipo de mensaje no informado. NULL");
	        }
	        
	       // Se trata el tipo de mensaje de entrada
	        if (lsTipoMensaje.equals(PFC_Mensaje.TIPO_NUEVO))
	        {
	            PFC_PeerComun.gestionarAltaDocumento(poMensaje, moGestionBD);
	            lbTratarOk = true;
	        }
	        
	        // These are separate ifs, not else-if; with the distinct constant values only one can
	        // match, and lbTratarOk records whether any did.
	        if (lsTipoMensaje.equals(PFC_Mensaje.TIPO_BAJA))
	        {
	            PFC_PeerComun.gestionarBajaDocumento(poMensaje, moGestionBD);
	            lbTratarOk = true;
	        }
	        
	         if (lsTipoMensaje.equals(PFC_Mensaje.TIPO_CAMBIO))
	        {
	            PFC_PeerComun.gestionarModificacionDocumento(poMensaje, moGestionBD);
	            lbTratarOk = true;
	        }
	         
	         // En este tipo se indican los cambios que hay seleccionados en el vector de mensajes
	         if (lsTipoMensaje.equals(PFC_Mensaje.TIPO_ENVIO_ACTUALIZACIONES))
	        {
	            // Nested messages go back through trataTipologiaMensaje, so each is filtered by
	            // its own origin, and a nested update list is unpacked again.
	            gestionarActualizaciones(poMensaje);
	            lbTratarOk = true;
	        }
	            
	        
	        
	        if(!lbTratarOk)
	        {
	            moLog.info("Tpo de mensaje desconocido<"+lsTipoMensaje+">");
	        }
                    
         // Reached only when no handler threw.
         loRendimiento.tiempo();
         
         }
         else
         {
             moLog.info("Se decarta mensaje ya que ha sido enviado por el mismo nodo.");
         
             System.out.println("**********Se decarta mensaje ya que ha sido enviado por el mismo nodo.");

         
         }
         
       
         
     }
     
     /** 
      * Gestiona una actualizacion -Indicando que documentos se tratan-
      */
     private void gestionarActualizaciones(PFC_Mensaje poMensaje) throws Exception
     {
         
         PFC_Mensaje loMensaje = null;
         
         moLog.info("Se inicia proceso de tratamiento mensaje tipo<"+ poMensaje.getTipoMensaje()+"> recibido desde<"+poMensaje.getPeerOrigen()+">");
                                          
         Vector loActualizaciones = poMensaje.getActualizaciones();
         int liCambios = (loActualizaciones != null) ? loActualizaciones.size() : 0;        
         moLog.info("Numero de cambios indicados<" + liCambios +">");        
         // Nested messages are applied in order, and the first exception stops the loop. With
         // three updates where the second fails, the first stays applied, the third is skipped,
         // and tratarMensaje logs the error.
         for(int i=0; i<liCambios; i++)
         {
             // An element that is not a PFC_Mensaje throws ClassCastException and ends the loop
             // the same way.
             loMensaje = (PFC_Mensaje)loActualizaciones.elementAt(i);
             
             trataTipologiaMensaje(loMensaje);              
         }
         
         moLog.info("Proceso de tratamiento mensaje tipo<"+ poMensaje.getTipoMensaje()+"> recibido desde<"+poMensaje.getPeerOrigen()+"> REALIZADO!");
            
     }
     
    /**
     * Finaliza el procesamiento de mensajes
     */
    public void terminarProceso()
    {
        // Takes effect only after the blocking receive returns and that message is handled.
        mbSeguir = false;
    }

   
}

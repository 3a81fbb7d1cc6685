/*
 * Serializable message exchanged between peers. A type string from the TIPO_ constants selects how
 * the receiver handles it, and only the fields that type needs are filled; the rest stay null. A
 * TIPO_ENVIO_ACTUALIZACIONES message carries other messages in its update list, and the multicast
 * receiver processes them one by one. Every object stored in these fields must belong to a class
 * admitted by FILTRO_MENSAJE in PFC_JxtaUtilidades, or deserialization on the receiving peer
 * rejects the whole message.
 */
package pfc.prototipo.jxta;

import java.io.Serializable;
import java.sql.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PFC_Mensaje implements Serializable {

    private static final Logger moLog = Logger.getLogger( PFC_Mensaje.class );
    
    // Constantes para indicar el tipo de mensaje
    public static String TIPO_NUEVO = "NUEVO";
    /**
     * Receivers compare these values with equals, so sender and receiver must agree on the exact
     * text.
     */
    public static String TIPO_BAJA = "BAJA";
    public static String TIPO_CAMBIO = "CAMBIO";
    public static String TIPO_PETICION_ACTUALIZACION = "PETICION_ACTUALIZACION";
    public static String TIPO_ACTUALIZACION = "ACTUALIZACION";
    public static String TIPO_AVISO_ALTA = "AVISO_ALTA";
    public static String TIPO_PETICION_ALTA = "PETICION_ALTA";
    public static String TIPO_RESPUESTA_ALTA = "RESPUESTA_ALTA";
    public static String TIPO_ENVIO_ACTUALIZACIONES = "ENVIO_ACTUALIZACIONES";

    /**
     * The multicast receiver calls equals on this value, so a message sent by multicast needs it
     * set; the one-argument constructor leaves it null.
     */
    private String msPeerOrigen = null;
    private String msTipoMensaje = null;
    private String msNombreDocumento = null;
    private String msPropietarioDocumento = null;
    private String msIdDocumento = null;
    /**
     * This is java.sql.Date, which the receiving filter admits; the unicast reply fills it from a
     * count of milliseconds since the epoch.
     */
    private Date moFechaDocumento = null;
    private byte[] mvoContenido = null;
    private Vector moCambio = null;
    private Hashtable moDocumentos = null;
    private Vector moActualizaciones = null;

   
    /**
     * Constructor
     * @param psPeer
     * @param psTipoMensaje
     */
    public PFC_Mensaje( String psPeer, String psTipoMensaje ) {

        msPeerOrigen = psPeer;
        msTipoMensaje = psTipoMensaje;

    }

    public PFC_Mensaje( String psTipoMensaje ) {
        msTipoMensaje = psTipoMensaje;
    }

    public Vector getCambio() {
        return moCambio;
    }

    public void setCambio( Vector moCambio ) {
        this.moCambio = moCambio;
    }
  

    public String getPeerOrigen() {
        return msPeerOrigen;
    }

    public void setPeerOrigen( String msPeerOrigen ) {
        this.msPeerOrigen = msPeerOrigen;
    }

    public String getTipoMensaje() {
        return msTipoMensaje;
    }

    public String getNombreDocumento() {
        return msNombreDocumento;
    }

    public void setNombreDocumento( String msNombreDocumento ) {
        this.msNombreDocumento = msNombreDocumento;
    }

    public String getIdDocumento() {
        return msIdDocumento;
    }

    public void setIdDocumento( String msIdDocumento ) {
        this.msIdDocumento = msIdDocumento;
    }

    public String getPropietario() {
        return msPropietarioDocumento;
    }

    public void setPropietario( String msPropietario ) {
        this.msPropietarioDocumento = msPropietario;
    }

    public byte[] getContenido() {
        return mvoContenido;
    }

    public void setContenido( byte[] mvoContenido ) {

        this.mvoContenido = mvoContenido;
    }

    public Vector getActualizaciones() {
        return moActualizaciones;
    }

    public void setActualizaciones( Vector moActualizaciones ) {
        this.moActualizaciones = moActualizaciones;
    }

    public Hashtable getDocumentos() {
        return moDocumentos;
    }

    public void setDocumentos( Hashtable moDocumentos ) {
        this.moDocumentos = moDocumentos;
    }

  

    /**
     * Creates the list on first use, so getActualizaciones returns null until the first call; the
     * multicast receiver treats null as zero updates.
     */
    public void addActualizacion( PFC_Mensaje poMensaje ) {

        if ( moActualizaciones == null ) {
            moActualizaciones = new Vector();
        }

        moActualizaciones.add( poMensaje );


    }
    
    public Date getFechaDocumento() {
        return moFechaDocumento;
    }

    public void setFechaDocumento( Date poFecha ) {
        moFechaDocumento = poFecha;
    }
   
}

package pfc.prototipo.jxta;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.SocketAddress;
import java.net.URI;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.StringTokenizer;

import net.jxta.document.AdvertisementFactory;
import net.jxta.id.IDFactory;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.protocol.PipeAdvertisement;

import pfc.prototipo.PFC_Constantes;

public class PFC_JxtaUtilidades {

    // Clases que puede traer un mensaje recibido (PFC_Mensaje y lo que contiene); cualquier otra se rechaza
    private static final ObjectInputFilter FILTRO_MENSAJE = ObjectInputFilter.Config.createFilter(
            "maxarray=" + PFC_Constantes.MENSAJE_TAMANO_MAXIMO + ";pfc.prototipo.jxta.PFC_Mensaje;java.util.Vector;"
            + "java.util.Hashtable;java.util.Map$Entry;java.util.Date;java.sql.Date;java.lang.String;java.lang.Object;!*" );
  
    /**
     * Genera un advertisement de un tipo y nombre determinado
     */
    public static PipeAdvertisement generarAdvertisement( String psNombre, String psId, PeerGroupID poIdGrupo, String psTipo ) throws Exception {

        // Generar Advertisement que se va a usar para publicar. Se construira
        // a partir del advertisement Pipe.
        PipeAdvertisement advertisement = ( PipeAdvertisement ) AdvertisementFactory.newAdvertisement( PipeAdvertisement.getAdvertisementType() );

        // Meter en el advertisement el ID del Pipe. En estos casos
        // empleamos el ID que se ha construido para identificar el recurso
        advertisement.setType( psTipo );
        advertisement.setName( psNombre );
        advertisement.setPipeID( IDFactory.fromURI( new URI( psId ) ) );

        return advertisement;
    }

    /**
     * Permite obtener el PeerId (Peer Origen del mensaje recibido.
     *
     * @return el PeerId, o cadena vacia si no se encuentra
     */
    public static String damePeerId( SocketAddress poDireccion ) {

        // Returned unchanged when no element matches.
        String lsPeerId = "";

        String lsDireccion = poDireccion.toString();

        String line = System.getProperty( "line.separator" );

        StringTokenizer loToken = new StringTokenizer( lsDireccion, line );

        while ( loToken.hasMoreElements() ) {

            String lsElemento = loToken.nextElement().toString();

            // Only elements where PeerID appears after the first character count, and the last
            // match wins. A match with no "urn:" makes substring throw.
            if ( lsElemento.indexOf( "PeerID" ) > 0 ) {
                lsPeerId = lsElemento.substring( lsElemento.indexOf( "urn:" ) );
            }

        }

        return lsPeerId;
    }

    public static byte[] convertirObjectByteArray( Object obj ) throws Exception {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        ObjectOutputStream oos = new ObjectOutputStream( bos );


        oos.writeObject( obj );
        oos.flush();
        // Closing the object stream flushes its buffered block data. toByteArray still works after
        // the ByteArrayOutputStream is closed.
        oos.close();
        bos.close();

        return bos.toByteArray();

    }

    /**
     * Every class in the stream must be one listed in FILTRO_MENSAJE, and arrays may not exceed
     * MENSAJE_TAMANO_MAXIMO elements. Otherwise readObject throws InvalidClassException. A new
     * field type in PFC_Mensaje has to be added to the filter as well.
     */
    public static Object convertirByteArrayObject( byte[] bytes ) throws Exception {

        ByteArrayInputStream bis = new ByteArrayInputStream( bytes );
        ObjectInputStream ois = new ObjectInputStream( bis );
        // The filter must be set before the first readObject, because ObjectInputStream refuses it
        // afterwards.
        ois.setObjectInputFilter( FILTRO_MENSAJE );

        return ois.readObject();
    }




    /**
     * Comprueba el tamanyo de un mensaje recibido antes de reservar su buffer
     */
    public static void validarTamano( int piTamano ) throws Exception {

        // Checked before the buffer is allocated, so a negative or oversized length prefix fails
        // here rather than in new byte[].
        if ( piTamano < 0 || piTamano > PFC_Constantes.MENSAJE_TAMANO_MAXIMO ) {
            throw new Exception( "Tamanyo de mensaje no valido<" + piTamano + ">" );
        }
    }

    public static Date obtenerFecha( String psFecha ) throws Exception {

        // A new formatter is created on each call because SimpleDateFormat is not thread-safe. The
        // input must follow this exact pattern, or parse throws ParseException.
        SimpleDateFormat loFormato = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );


        return new Date( loFormato.parse( psFecha ).getTime() );
    }
}

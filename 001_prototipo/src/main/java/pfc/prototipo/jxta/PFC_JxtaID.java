/*
 * Derives JXTA peer, peer group and pipe IDs from plain names: each name is joined with the SEED
 * text, hashed with SHA-1, and the digest is handed to IDFactory as the ID seed, so the same name
 * always yields the same seed bytes. Group IDs sit under the default net peer group. The
 * two-string overloads first derive the group ID from its name and then build the peer or pipe ID
 * inside it.
 */
package pfc.prototipo.jxta;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.jxta.id.IDFactory;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroupID;
import net.jxta.pipe.PipeID;

public class PFC_JxtaID {

    // Semilla que se combina con los nombres para generar los IDs
    private final static String SEED = "IDPFC_Network";

    /**
     *  Create a hash of the provided UTF8 expression
     *
     * @param  expression  the expression to hash
     * @return             the hashed expression
     */
    private static byte[] hash( String expression ) {

        // The public methods never pass null here, since they build the expression by string
        // concatenation.
        if ( expression == null ) {
            throw new IllegalArgumentException( "Invalid null expression" );
        }

        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance( "SHA1" );
        } catch ( NoSuchAlgorithmException e ) {
            e.printStackTrace( System.err );

            RuntimeException failed = new IllegalStateException(
                    "Could not get SHA-1 Message" );

            failed.initCause( e );

            throw failed;
        }

        try {
            byte[] expressionBytes = expression.getBytes( "UTF-8" );
            byte[] result = digester.digest( expressionBytes );

            return result;
        } catch ( UnsupportedEncodingException impossible ) {
            // The character encoding UTF-8 is built into every JDK implementation
            // so we never get here.
            RuntimeException failed = new IllegalStateException(
                    "Could not encode expression as UTF8" );

            failed.initCause( impossible );
            throw failed;
        }
    }

    public static PeerID createPeerID( PeerGroupID pgID, String peerName ) {
        // The peer name comes first and the whole seed is lowercased, so "PFC_Nodo1" hashes
        // "pfc_nodo1idpfc_network", and names that differ only in case share an ID seed.
        String seed = peerName + SEED;
        return IDFactory.newPeerID( pgID, hash( seed.toLowerCase() ) );
    }

    public static PeerGroupID createPeerGroupID( String groupName ) {
        // Here the seed comes first and only the group name is lowercased: "PFC_GrupoTrabajo"
        // hashes "IDPFC_Networkpfc_grupotrabajo".
        return IDFactory.newPeerGroupID( PeerGroupID.defaultNetPeerGroupID,
                hash( SEED + groupName.toLowerCase() ) );
    }

    public static PeerGroupID createInfraPeerGroupID( String groupName ) {
        return createPeerGroupID( groupName );
    }

    /**
     * The peer name comes before the group name here, the reverse of the overload it calls.
     */
    public static PeerID createPeerID( String psNomPeer, String psNomGrupo ) {
        return createPeerID( createInfraPeerGroupID( psNomGrupo ), psNomPeer );
    }

    public static PipeID createPipeID( PeerGroupID pgID, String pipeName ) {
        String seed = pipeName + SEED;

        // Same seed rule as peer IDs, so a pipe and a peer with equal names get the same hash
        // bytes.
        return IDFactory.newPipeID( pgID, hash( seed.toLowerCase() ) );
    }

    public static PipeID createPipeID( String psNomPipe, String psNomGrupo ) {
        return createPipeID( createInfraPeerGroupID( psNomGrupo ), psNomPipe );
    }

    public static void main( String[] args ) {

        PeerGroupID lnIDGrupoTrabajo = PFC_JxtaID.createInfraPeerGroupID( "PFC_GrupoTrabajo" );
        
        PeerID lnIDNodo = PFC_JxtaID.createPeerID(lnIDGrupoTrabajo, "PFC_Nodo1");
        
    }
}

package pfc.prototipo.jxta.superpeer;

import java.io.File;
import java.util.Enumeration;

import net.jxta.credential.AuthenticationCredential;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.document.StructuredDocument;
import net.jxta.membership.Authenticator;
import net.jxta.membership.MembershipService;
import net.jxta.peergroup.PeerGroup;
import net.jxta.platform.NetworkConfigurator;
import net.jxta.platform.NetworkManager;
import net.jxta.protocol.ModuleImplAdvertisement;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaMulticastSocket;
import net.jxta.socket.JxtaServerSocket;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;

/***************************************************************************************
  *  Clase PFC_SuperPeer: Inicia y controla el SuperPeer de la solución. 
***************************************************************************************/
public class PFC_SuperPeer {
	 /** 
	  * Variable que contiene el objeto de tratamiento del fichero de trazas.
	 */ 
	private static final Logger moLog = Logger.getLogger(PFC_SuperPeer.class);
	/**
	  * Instancia de la red.
     */
    private NetworkManager moRed = null;
	/**
	  * Servicidio de Discover del SuperPeer.
     */
	private DiscoveryService moSrvSuperPeer = null;
	/**
	  * Servicidio de Discover para el Grupo en el Peer.
     */
	private DiscoveryService moSrvGrupoPeer = null;
	/**
	  * Instancia del grupo.
     */
	private PeerGroup moGrupo = null;
	/**
	  * Instancia de la Base de Datos.
     */
	private PFC_BDGestion moGestionBD = null;
	/**
	  * Instancia del socket multicast.
     */
	private JxtaMulticastSocket moSocketMC = null;
	/**
	  * Instancia de la clase que gestiona los mensajes recibidos en Multicast.
     */
	private PFC_SPGestorComunicacionMC moGestioComunicacionMC = null;
	/**
	  * Instancia de la clase que gestiona los mensajes recibidos en Unicast.
     */
	private PFC_SPGestorComunicacion moGestioComunicacion = null;
	/**
	  * Instancia del socket Unicast.
     */
	private JxtaServerSocket moSocket = null;
	
	/**
	 * Constructor de la clase PFC_SuperPeer.
	*/
    public PFC_SuperPeer() {
    	// Setup runs in a fixed order: database configuration first, because the node name, group
    	// name, port and peer ID used by the network setup below come from PFC_Constantes. Every
    	// step that fails ends the process with exit code -1.
    	File loConfigLocal = null;
    	PeerGroup loRedGrupo = null,
    			  loTrabajoGrupo = null;
    	PeerGroupAdvertisement loAdGrupo = null;
    	Enumeration<Advertisement> loAnuncios = null;
    	boolean lbExisteConfig = false;
    	
    	//Creo la gestión de BBDD.
    	try {
    		moGestionBD = new PFC_BDGestion();
    		
    		//Compruebo si existe la tabla de configuración.
    		lbExisteConfig = moGestionBD.existeTabla(PFC_Constantes.TABLA_CONFIGURACION);
    		// An existing configuration table means the application has already been initialised.
    		// Otherwise this is the first run: DIRECTORIO is treated as relative and is prefixed
    		// with the canonical working directory before the configuration is created.
    		if (lbExisteConfig) {
    			//Cargo configuración.
    			moLog.info("Se carga configuracion.");
    			PFC_Constantes.cargarConfiguracion(moGestionBD);
    		} else {
    			//Hay que inicializar la aplicación.
    			moLog.info("Aplicacion en proceso de inicializacion. Se carga configuracion por primera vez");
    			
    			//Establezco el directorio absoluto para el log
    			PFC_Constantes.DIRECTORIO = new File(".").getCanonicalPath() + PFC_Constantes.DIRECTORIO;
    			moLog.info("Se establece el directorio de trabajo inicial<" + PFC_Constantes.DIRECTORIO + ">");
    			PFC_Constantes.crearConfiguracion(moGestionBD, true);
    		}
    	} catch (Exception e) {
    		moLog.error("No se ha podido iniciar la solucion:" + e.getLocalizedMessage());
    		System.out.println("No se ha podido iniciar la solucion");
    		
    		// The connection may still be null if the PFC_BDGestion constructor itself threw.
    		if (moGestionBD != null)
        		moGestionBD.cerrarConexion();
    		
    		System.exit(-1);
    	}
    	
    	//Me conecto como SuperPeer.
    	try {
    		moLog.info("Se inicia conexion a la red con el SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
    		// The node runs as rendezvous and relay. Its JXTA home is .cache/<NODO_NOMBRE> under
    		// the working directory, so each node name keeps its own cache and PlatformConfig.
    		moRed = new NetworkManager(
	        		NetworkManager.ConfigMode.RENDEZVOUS_RELAY, 
	        		PFC_Constantes.GRUPO_TRABAJO_NOMBRE, 
	        		new File(new File(".cache"), PFC_Constantes.NODO_NOMBRE).toURI() 
    		);
		} catch (Exception e) {
			moLog.error("No se puede crear la conexion con el SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">:" + e.getMessage());
			System.out.println("No se puede crear la conexion con el SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			System.exit(-1);
		}
    		
		moRed.setConfigPersistent(true);
		
		try {
			//Compruebo la configuración.
	        NetworkConfigurator loRedConfig = moRed.getConfigurator();
	        // When a saved PlatformConfig exists, it is loaded as is. The name, peer ID and TCP
	        // port below are applied only on the first run, so a port passed on the command line
	        // has no effect once this file exists.
	        if (loRedConfig.exists()) {
	        	moLog.info("Peer<" + PFC_Constantes.NODO_NOMBRE + "> con configuración local. Se inicia proceso de carga");
	        	loConfigLocal = new File(loRedConfig.getHome(), "PlatformConfig");
	        	
	        	//Cargo la configuración.
	        	loRedConfig.load(loConfigLocal.toURI());
	        	moLog.info("Peer<" + PFC_Constantes.NODO_NOMBRE + "> con configuración local. Carga realizada!");
	        } else {
	        	moLog.info("Peer<" + PFC_Constantes.NODO_NOMBRE + "> sin configuración local. Se crea nueva configuracion local");
	        	
	        	//Creo la configuración.
	        	loRedConfig.setName(PFC_Constantes.NODO_NOMBRE);
	        	loRedConfig.setPeerId(PFC_Constantes.NODO_ID);
	        	System.out.println("*********** Se establece puerto<" + PFC_Constantes.SUPERPEER_PUERTO + ">");
	        	loRedConfig.setTcpPort(new Integer(PFC_Constantes.SUPERPEER_PUERTO));
	        	loRedConfig.setTcpEnabled(true);
	        	loRedConfig.setUseMulticast(true);
	        	
	        	//Guardo la configuración.
	        	loRedConfig.save();
	        	moLog.info("Peer<" + PFC_Constantes.NODO_NOMBRE + "> sin configuración local. Configuracion local CREADA!");
	        }
		} catch (Exception e) {
			moLog.error("No se puede crear cargar la configuracion para realizar la conexion con el SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">:" + e.getMessage());
			System.out.println("No se puede crear cargar la configuracion para realizar la conexion con el SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			System.exit(-1);
		}
		
		// The group returned by startNetwork is the parent of the working group. Its discovery
		// service is used to find or publish the working group advertisement.
		try {
			//Inicio la conexión.
			loRedGrupo = moRed.startNetwork();
			moLog.info("Conexion a la red con el SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> REALIZADA!");
			//Servicio del SuperPeer.
			moSrvSuperPeer = loRedGrupo.getDiscoveryService();
		} catch (Exception e) {
			moLog.error("No se puede realizar Start en la conexion con el SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">:" + e.getMessage());
			System.out.println("No se puede realizar Start en la conexion con el SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			System.exit(-1);
		}
			
		try {
			//Ver si ya existe el grupo en Local.
			moLog.info("Inicio proceso para adherirse al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			
			// Only the local cache is searched, by exact Name. If several advertisements match,
			// only the first one is used.
			loAnuncios = moSrvSuperPeer.getLocalAdvertisements(
			    DiscoveryService.GROUP,
			    "Name",
			    PFC_Constantes.GRUPO_TRABAJO_NOMBRE);
			
			// Both branches start the rendezvous before joining, and both store the group through
			// setGrupo. ejecutaServicio relies on getGrupo() not being null.
			if (loAnuncios != null && loAnuncios.hasMoreElements()) {
				moLog.debug("Grupo <" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> existe en Local!");
				
				//Grupo en Local.
				loAdGrupo = (PeerGroupAdvertisement) loAnuncios.nextElement();
               
				//Me engancho al grupo.
				loTrabajoGrupo = loRedGrupo.newGroup(loAdGrupo);
                
				//Inicio el RenDevouz.
				loTrabajoGrupo.getRendezVousService().startRendezVous();
				
				//Nos unimos al grupo.
				unirseAlGrupo(loTrabajoGrupo);
				
				//Asigno el grupo.
				setGrupo(loTrabajoGrupo);
			} else {
				moLog.debug("Grupo <" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> NO existe en Local!");
				
				//Creo el nuevo grupo.
				loTrabajoGrupo = generarGrupo(loRedGrupo);
			  
				//Inicio el RenDevouz.
				loTrabajoGrupo.getRendezVousService().startRendezVous();
			
				//Nos unimos al grupo.
				unirseAlGrupo(loTrabajoGrupo);
				
				//Asigno el grupo.
				setGrupo(loTrabajoGrupo);
			}
            
			//Saco el servicio del grupo.
			moSrvGrupoPeer = loTrabajoGrupo.getDiscoveryService();
			// The peer advertisement is published both in the local cache and to remote peers of
			// the working group, so that peers can locate this SuperPeer.
			moSrvGrupoPeer.publish(loTrabajoGrupo.getPeerAdvertisement());
			moSrvGrupoPeer.remotePublish(loTrabajoGrupo.getPeerAdvertisement());
			moLog.info("Proceso para adherirse al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> REALIZADO!");
		} catch (Exception e) {
			moLog.error("No se puede adherir al Grupo con el SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">:" + e.getMessage());
			System.out.println("No se puede adherir al Grupo con el SuperPeer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			System.exit(-1);
		}
	}
	
	/**
	  * Método main que inicia la ejecución de la solución. 
      * @param args Array de String que recibe el puerto trabajo del nodo.
      */
	public static void main(final String[] args) {
		// -1 marks "no port given". An argument of -1, or one that fails to parse, leaves the
		// configured SUPERPEER_PUERTO unchanged.
		int liPuerto = -1;
		PFC_SuperPeer loSuper = null;
		
		//Creo la traza.
		try {
			// Logging is configured before anything else, because every later step reports through
			// moLog.
			PropertyConfigurator.configure("log4j.properties");
		} catch (Exception e) {
			System.out.println("ERROR: Problemas al inicializar el sistema de trazas. Verifique su instalación para poder utilizar la solución.");
			
			//Salimos...
			System.exit(-1);
		}
		
		//Recupero el puerto de trabajo.
		if (args != null && args.length != 0) {
			try {
				//Recupero el puerto de trabajo.
	        	liPuerto = new Integer(args[0]).intValue();
	        } catch (Exception e) {
	        	// A bad argument is only logged, and startup continues with the configured port.
	        	moLog.error("Formato del parámetro erróneo. Debe ser un numérico entero.");
	        }
		}
		
		if (liPuerto != -1) {
			moLog.info("Se establece como puerto de trabajo<" + liPuerto + ">");
System.out.println("************Se establece como puerto de trabajo<" + liPuerto + ">");
			PFC_Constantes.SUPERPEER_PUERTO = "" + liPuerto;
		}
		
		// NODO_NOMBRE must be set before the constructor runs, because the constructor builds the
		// cache directory and the log messages from it.
		PFC_Constantes.NODO_NOMBRE = PFC_Constantes.SUPERPEER_NOMBRE_PREFIJO;
		moLog.debug("Se inicia el proceso de SuperPeer con nombre asignado<" + PFC_Constantes.NODO_NOMBRE + ">");

		//Creo el SuperPeer
		loSuper = new PFC_SuperPeer();
		
		//Ejecuto el servicio.
		loSuper.ejecutaServicio();
	} 

	/**
	  * Método que crea todo lo necesario para que el SuperPeer comience a prestar su servicio.
     */
   private void ejecutaServicio() {
		PipeAdvertisement loAdvPipeMC = null,
						  loAdvPipe = null;
		
		moLog.info("Se inicia Servicio del SuperPeer con nombre<" + PFC_Constantes.NODO_NOMBRE + ">");
		
		try {
			//Creo modo de comunicación para el Multicast.
			moLog.debug("Se inicia proceso de creación de canal de comunicación Multicast");
			// The multicast pipe uses the propagate type so that every member of the working group
			// receives what is sent on it.
			loAdvPipeMC = PFC_JxtaUtilidades.generarAdvertisement(
											PFC_Constantes.PIPE_MULTICAST_NOMBRE, 
											PFC_Constantes.PIPE_MULTICAST_ID, 
											getGrupo().getPeerGroupID(),
											"JxtaPropagate");
			moSocketMC = new JxtaMulticastSocket(getGrupo(), loAdvPipeMC);
			// A timeout of 0 makes receive block with no time limit.
			moSocketMC.setSoTimeout(0);
			moLog.debug("Proceso de creación de canal de comunicación Multicast REALIZADO!");
			
			//Creo el servicio de gestión de los mensajes del SuperPeer pero Multicast.
			moGestioComunicacionMC = new PFC_SPGestorComunicacionMC(moSocketMC, moGestionBD);
		
			//Comienzo a recepcionar mensajes por Multicast.
			Thread loThread = new Thread(moGestioComunicacionMC);
			loThread.start();
		} catch (Exception e) {
			// A multicast failure is only logged, and the SuperPeer keeps going with unicast
			// alone.
			moLog.error("No se puede iniciar canal de comunicacion Multicast:" + e.getMessage());
		}
		
		try {
			//Creo modo de comunicación para el Unicast.
			moLog.debug("Se inicia proceso de creación del Pipe del canal de comunicación Unicast");
			loAdvPipe = PFC_JxtaUtilidades.generarAdvertisement(
											PFC_Constantes.PIPE_UNICAST_NOMBRE, 
				                             PFC_Constantes.PIPE_UNICAST_ID, 
				                             getGrupo().getPeerGroupID(),
				                             "JxtaUnicast");
			// A timeout of 0 makes accept wait for connections with no time limit.
			moSocket = new JxtaServerSocket(getGrupo(), loAdvPipe);
			moSocket.setSoTimeout(0);
			moLog.debug("Proceso de creación de canal de comunicación Unicast REALIZADO!");
			
			//Creo el servicio de gestión de los mensajes del SuperPeer.
			moGestioComunicacion = new PFC_SPGestorComunicacion(moSocket, moGestionBD);
			
			//Comienzo a recepcionar mensajes.
			Thread loThread = new Thread(moGestioComunicacion);
			loThread.start();
		} catch (Exception e) {
			moLog.error("No se puede iniciar canal de comunicacion Unicast:" + e.getMessage());
			//Sin canal Unicast el SuperPeer no puede contestar a los peers: se sale
			System.out.println("No se puede iniciar canal de comunicacion Unicast");
			// Unlike the multicast channel, this failure stops the process.
			System.exit(-1);
		}
	}
	
   /**
	  * Método que creael grupo de trabajo en el SuperPeer.
	  * @param poGrupo PeerGroup padre en el que se crea el grupo de trabajo.
	  * @return PeerGroup grupo de trabajo creado.
     * @throws Exception 
     */
	private PeerGroup generarGrupo(final PeerGroup poGrupo) throws Exception {
		ModuleImplAdvertisement loIAGrupo = null;
		PeerGroup loGrupo = null;
		PeerGroupAdvertisement loAnuncioGrupo = null;
		
        moLog.info("Se inicia proceso de creación del Grupo de trabajo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
       
		//Implentación
        loIAGrupo = poGrupo.getAllPurposePeerGroupImplAdvertisement();
          
        //Creo el nuevo grupo.
        loGrupo =  poGrupo.newGroup(null, loIAGrupo, PFC_Constantes.GRUPO_TRABAJO_NOMBRE, PFC_Constantes.GRUPO_TRABAJO_DESC);
          
        //Anuncio.
        loAnuncioGrupo = loGrupo.getPeerGroupAdvertisement();
          
        //Publicamos el nuevo anuncio.
        moSrvSuperPeer.publish(loAnuncioGrupo);
        // The group advertisement is published locally and remotely. The local copy is what the
        // Name lookup in the constructor finds on later starts, as long as the .cache directory is
        // kept.
        moSrvSuperPeer.remotePublish(loAnuncioGrupo);
        moLog.info("Creación del Grupo de trabajo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> REALIZADA!");
        
        return loGrupo;
	}
	
	 /**
	  * Método que nos une al grupo de trabajo.
	  * @param grp PeerGroup al que se debe unir.
	  * @throws Exception 
	 */
    private void unirseAlGrupo(PeerGroup grp) throws Exception {
		// No credential document is sent. Joining therefore works only if the group's membership
		// service accepts an empty application.
		StructuredDocument creds = null;

		moLog.info("Se inicia proceso de union al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
		AuthenticationCredential authCred = new AuthenticationCredential(grp, null, creds);
		MembershipService membership = grp.getMembershipService();
		Authenticator auth = membership.apply(authCred);
	
		// If the authenticator is not ready, an exception is thrown, and the constructor then
		// exits the process.
		if (auth.isReadyForJoin()) {
		    membership.join(auth);
		    moLog.debug("Union al grupo correcta. Nombre del Grupo<" + grp.getPeerGroupName() + "> ID del Grupo<" + grp.getPeerGroupID() + ">");
		    moLog.info("Proceso de union al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> REALIZADO!");
		} else {
			moLog.info("No nos hemos podido unir al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			throw new Exception("No nos hemos podido unir al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
		}
	}
    
    /**
	  * Método que establece el grupo en el que se ha adherido el SuperPeer.
      * @param poGrupo PeerGroup que se establece.
     */
    private void setGrupo(final PeerGroup poGrupo) {
    	moGrupo = poGrupo;
    }
    
    /**
	  * Método devuelve el grupo que pertence al SuperPeer.
	  * @return PeerGroup grupo de adheresión del SuperPeer.
     */
    public PeerGroup getGrupo() {
    	return moGrupo;
    }
}

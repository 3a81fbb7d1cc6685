package pfc.prototipo.jxta.peer;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.URI;
import java.util.Enumeration;
import java.util.Vector;

import net.jxta.credential.AuthenticationCredential;
import net.jxta.discovery.DiscoveryService;
import net.jxta.document.Advertisement;
import net.jxta.document.StructuredDocument;
import net.jxta.id.ID;
import net.jxta.id.IDFactory;
import net.jxta.membership.Authenticator;
import net.jxta.membership.MembershipService;
import net.jxta.peer.PeerID;
import net.jxta.peergroup.PeerGroup;
import net.jxta.platform.NetworkConfigurator;
import net.jxta.platform.NetworkManager;
import net.jxta.protocol.PeerGroupAdvertisement;
import net.jxta.protocol.PipeAdvertisement;
import net.jxta.socket.JxtaMulticastSocket;
import net.jxta.socket.JxtaServerSocket;
import net.jxta.socket.JxtaSocket;

import org.apache.log4j.Logger;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.PFC_PanelConectarConexion;
import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaUtilidades;
import pfc.prototipo.jxta.PFC_Mensaje;
import pfc.prototipo.rendimiento.PFC_Rendimiento;

/**
 * Clase encargada de mantener toda la gestion de la conexion Peer con la red JXTA
 */
public class PFC_Peer {

	private static final Logger moLog = Logger.getLogger(PFC_Peer.class);

	private NetworkManager moRed = null; // Gestor de la red JXTA
	private DiscoveryService moSrvPeer = null; // Servicio para el descubrimiento de recursos
	private DiscoveryService moSrvGrupoPeer = null; // Servicio para el descubrimiento de recursos para el grupo
	private PeerGroup moGrupo = null; // Objeto que representa el Grupo de trabajo JXTA
	private JxtaMulticastSocket moSocketMC = null; // Socket MulticastJxtaMulticastSocket
	private PFC_PGestorComunicacionMC moGestioComunicacionMC = null; // Objeto Gestor de las peticiones de comunicacion
																	    // como Multicast
	private PFC_PGestorComunicacion moGestioComunicacion = null; // Objeto Gestor de las peticiones de comunicacion como
																// Unicast.
	private JxtaServerSocket moSocket = null; // Socket Unicast asociado
	private PipeAdvertisement moAdvPipe = null;
	private PFC_BDGestion moGestionBD = null; // Objeto propio para la gestion del acceso a la BBDD

	/**
	 * Constructor. Se encarga de crear la conexion con la Red JXTA y el Grupo JXTA
	 * 
	 * @throws Exception Cualquier tipo de error
	 */
	public PFC_Peer(PFC_BDGestion poGestionBD, PFC_PanelConectarConexion.PFC_ConectarAccion poPanel) throws Exception {

		File loConfigLocal = null;
		NetworkConfigurator loRedConfig = null; // Configuracion para la conexion JXTA
		PeerGroup loRedGrupo = null;  // Objeto PeerGroup asociado a la conexion frente
											// a la red JXTA
		PeerGroup loTrabajoGrupo = null; // Objeto PeerGroup asociado al Grupo de trabajo
		Enumeration<Advertisement> loAnuncios = null; // Enumerado para la gestion de los anuncios
		PeerGroupAdvertisement loAdGrupo = null; // Anuncio del Grupo de trabajo
		boolean lbConectado = false;

		// Asignamos el Gestion BBDD
		moGestionBD = poGestionBD;
		
		poPanel.cambiarProgreso(5);
		
		// The cache home is .cache/NODO_NOMBRE, relative to the working directory. Peers started
		// from the same directory with the same NODO_NOMBRE therefore share one stored
		// PlatformConfig.
		try
		{
			// Creamos el NetworkManger especificando:
			//		- EDGE. El nodo se comportara como tal
			//		- Nombre del Grupo de trabajo
			//		- Localizacion de la configuracion (nombre del nodo)
			moLog.info("Se inicia conexion a la red con el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<"
					+  PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			
			moRed = new NetworkManager(NetworkManager.ConfigMode.EDGE, 
												   PFC_Constantes.GRUPO_TRABAJO_NOMBRE, 
												   new File(new File(".cache"), 
												   PFC_Constantes.NODO_NOMBRE).toURI());
			

		} catch(Exception e) {
			moLog.error("No se puede crear la conexion con el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<"
					+  PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">:" + e.getMessage());
			System.out.println("No se puede crear la conexion con el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<"
					+  PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			
			throw new Exception(PFC_Constantes.ERROR_CONEXION_PEER);
		}

		poPanel.cambiarProgreso(15);

		// Seleccionamos configuracion persistente
		// Lo almacenamos en el cache
		moRed.setConfigPersistent(true);
		
		// An existing PlatformConfig is reused unless PFC_Constantes.CAMBIO_CONFIGURACION is set.
		// When it is set, the name, peer ID and SuperPeer seed are rebuilt from the constants and
		// saved over the stored file.
		try
		{
			// Obtenemos el configurador de la conexion
			// En la primera ejecucion se creara un fichero PlatformConfig en el cache
			loRedConfig = moRed.getConfigurator();
			
			// Miramos si el fichero de configuracion ya existia, con lo que vamos a cargar desde ese fichero
			// el estado de la conexion Peer.
			// En el caso de que no exista creamos nuevo fichero de configuracion
			if(loRedConfig.exists() && !PFC_Constantes.CAMBIO_CONFIGURACION)
			{
				moLog.info("Peer<" + PFC_Constantes.NODO_NOMBRE + "> con configuración local. Se inicia proceso de carga");
				loConfigLocal = new File(loRedConfig.getHome(), "PlatformConfig");
				loRedConfig.load(loConfigLocal.toURI());
				moLog.info("Peer<" + PFC_Constantes.NODO_NOMBRE + "> con configuración local. Carga realizada!");
			}
			else
			{
				moLog.info("Peer<" + PFC_Constantes.NODO_NOMBRE + "> sin configuración local. Se crea nueva configuracion local");
				
				// Establecemos el nombre del nodo
				loRedConfig.setName(PFC_Constantes.NODO_NOMBRE);

				// Le asignamos el ID de nodo a nuestro Peer
				loRedConfig.setPeerId(PFC_Constantes.NODO_ID);
				

				// Clearing first leaves the configured SuperPeer as the only rendezvous seed, so
				// no seed from an earlier configuration survives.
				loRedConfig.clearRendezvousSeeds(); // Limpia el conjunto de semillas de conexion previas (Rendezvous = SuperPeer) 
				loRedConfig.addSeedRendezvous(URI.create("tcp://" + PFC_Constantes.SUPERPEER_IP + ":" + PFC_Constantes.SUPERPEER_PUERTO)); // Agregamos el punto de conexion con el SuperPeer

				// Guardamos para futuros usos de la configuracion
				loRedConfig.save();
				
				// Indicamos que ya se ha cambiado la configuracion en local
				moGestionBD.modificarCambio("N");
				// Resetting the flag, both in the database and in memory, makes the next start
				// load the file just saved instead of rebuilding it.
				PFC_Constantes.CAMBIO_CONFIGURACION = false;
				
				moLog.info("Peer<" + PFC_Constantes.NODO_NOMBRE + "> sin configuración local. Configuracion local CREADA!");
			}
		} catch(Exception e) {
			moLog.error("No se puede crear cargar la configuracion para realizar la conexion con el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<"
					+  PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">:" + e.getMessage());
			System.out.println("No se puede crear cargar la configuracion para realizar la conexion con el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<"
					+  PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			throw new Exception(PFC_Constantes.ERROR_CARGA_CONFIGURACION_PEER);
		}

		poPanel.cambiarProgreso(25);
		
		// Iniciamos la conexion con JXTA
		try
		{	
			// Every later step depends on this group: discovery, the rendezvous wait and creation
			// of the working group. A failure here aborts construction before any of them runs.
			loRedGrupo = moRed.startNetwork(); // Lo devuelve el objeto PeerGroup asociado al grupo
															 // (al NetPeerGroup)
			moLog.info("Conexion a la red con el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<"
					+  PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> REALIZADA!");
			// Creamos el objeto gestor de los mensajes de descubrimiento de recursos
			// Asociado al Grupo Raiz (NetPeerGroup)
			moSrvPeer = loRedGrupo.getDiscoveryService();
		} catch(Exception e) {
			moLog.error("No se puede realizar Start en la conexion con el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<"
					+  PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">:" + e.getMessage());
			System.out.println("No se puede realizar Start en la conexion con el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<"
					+  PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			throw new Exception(PFC_Constantes.ERROR_INI_RED_PEER);
		}
		
		poPanel.cambiarProgreso(35);

		System.out.println("*************** A la espera de conectarno con SuperPeer.........");
		moLog.info("Conectando con SuperPeer.......................");
		// Esperamos que se conecte con el SuperPeer asociado
		lbConectado = moRed.waitForRendezvousConnection(PFC_Constantes.TIMEOUT_ESPERA_SUPERPEER);
		
		// Without a rendezvous connection the working group cannot be found or joined. The network
		// is stopped and the constructor throws, so no half-started peer is left behind.
		if(lbConectado)
		{
			System.out.println("*************** Conexion con SuperPeer realizada!!!!");
			moLog.info("Conexión con SuperPeer REALIZADA!");
			poPanel.cambiarProgreso(45);
			
			try
			{
				// Esperamos la adhesion al grupo
				// Si el grupo de trabajo no existe en el directorio Local lo primero es buscar el anuncio del
				// Grupo en el SuperPeer
				// Una vez que exista en Local, nos subscribimos al Grupo
				moLog.info("Inicio proceso para adherirse al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");

				// Only the first advertisement matching the group name is used. If several are
				// cached, any others are ignored.
				loAnuncios = moSrvPeer.getLocalAdvertisements(DiscoveryService.GROUP, "Name", PFC_Constantes.GRUPO_TRABAJO_NOMBRE);
				if (loAnuncios != null && loAnuncios.hasMoreElements())
				{
					// El anuncio del grupo existe localmente
					moLog.debug("Grupo <" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> existe en Local!");

					// This branch and esperaMientrasGrupo run the same sequence: create the group,
					// join it, store it, then publish our peer advertisement. The advertisement is
					// published locally and to the rendezvous. Both paths must be kept in step.
					loAdGrupo = (PeerGroupAdvertisement)loAnuncios.nextElement();
					loTrabajoGrupo =loRedGrupo.newGroup(loAdGrupo);
					
					// Se subscribe al grupo con el objeto PeerGroup creado del anuncio
					unirseAlGrupo(loTrabajoGrupo);
					
					// Asignamos el Grupo creado
					this.setGrupo(loTrabajoGrupo);
									
					// Avisamos al grupo que existimos
					moSrvGrupoPeer = loTrabajoGrupo.getDiscoveryService();
					moSrvGrupoPeer.publish(loTrabajoGrupo.getPeerAdvertisement());
					moSrvGrupoPeer.remotePublish(loTrabajoGrupo.getPeerAdvertisement());
				}
				else {
					
					// Localmente no existe el documento con lo que forzamos para que busque en el SuperPeer
					moLog.debug("Grupo <" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> NO existe en Local!");
	
					// Indicamos al servicio de descubrimiento que lo busque en el SuperPeer
					moSrvPeer.getRemoteAdvertisements(null, DiscoveryService.GROUP, "Name", PFC_Constantes.GRUPO_TRABAJO_NOMBRE, 1);
					
					// Esperamos para que se produzca la subscripcion
					esperaMientrasGrupo(loRedGrupo);
				}
				moLog.info("Proceso para adherirse al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> REALIZADO!");
			} catch(Exception e) {
				moLog.error("No se puede adherir al Grupo con el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<"
						+  PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">:" + e.getMessage());
				System.out.println("No se puede adherir al Grupo con el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y Grupo<"
						+  PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
				
				// Paro la conexion
				pararServicio();
				
				throw new Exception(PFC_Constantes.ERROR_NO_CONEXION_GRUPO);
			}
			
			poPanel.cambiarProgreso(55);
			
			
		}
		else
		{
			System.out.println("*************** NO se ha podido establecer conexion con SuperPeer!!!!");
			moLog.error("NO se ha podido establecer conexion con SuperPeer!!!!");
			
			// Paro la conexion
			pararServicio();
			
			// Lanzo la excepcion
			throw new Exception(PFC_Constantes.ERROR_NO_CONEXION_SUPERPEER);
		}
	}
	
	/**
	 * Remote discovery answers arrive asynchronously into the local cache, so this polls the cache
	 * rather than waiting on the remote query. The worst case is 2 sleeps of 30 000 ms, about 60
	 * s, before it throws. The cache is checked only after each sleep, never before the first one.
	 */
	private void esperaMientrasGrupo(PeerGroup poGrupo) throws Exception
	{
		int liItera = 0;
		int liIteraMax = 2; // 2 iteraciones del bucle como espera maxima
							 // con ese tiempo es suficiente para aceptar que no se ha podido unir
		long llTiempoEspera = 1000 * 30; // 1.000 milisegundos * 30 segundos = 30 segundos
		PeerGroup loTrabajoGrupo = null;
		Enumeration<Advertisement> loAnuncios = null;
		PeerGroupAdvertisement loAdGrupo = null;
		boolean lbAdhesion = false;
	
		
		moLog.info("Se inicia proceso de Espera para Unirse al Grupo");
		
		while(liItera < liIteraMax)
		{
			
			moLog.debug("Intento<" + liItera + "> de <" + liIteraMax + "> intentos para unirse al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			moLog.debug("Duermo por :" + ((llTiempoEspera / 1000) / 60) + " minutos a la espera de la adhesion al grupo");
			// dormimos
			Thread.sleep(llTiempoEspera);
			// The counter is incremented before the lookup, so a group found on the second check
			// still counts as success.
			liItera++;
			
			// Volvemos ha buscar de forma local
			loAnuncios = moSrvPeer.getLocalAdvertisements(DiscoveryService.GROUP, "Name", PFC_Constantes.GRUPO_TRABAJO_NOMBRE);
			
			if (loAnuncios != null && loAnuncios.hasMoreElements())
			{
				moLog.debug("Grupo <" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> existe en Local!");
				
				loAdGrupo = (PeerGroupAdvertisement)loAnuncios.nextElement();
				loTrabajoGrupo =poGrupo.newGroup(loAdGrupo);
				
				// Se subscribe al grupo con el objeto PeerGroup creado del anuncio
				unirseAlGrupo(loTrabajoGrupo);
				
				// Asignamos el Grupo creado
				this.setGrupo(loTrabajoGrupo);
								
				// Avisamos al grupo que existimos
				moSrvGrupoPeer = loTrabajoGrupo.getDiscoveryService();
				moSrvGrupoPeer.publish(loTrabajoGrupo.getPeerAdvertisement());
				moSrvGrupoPeer.remotePublish(loTrabajoGrupo.getPeerAdvertisement());
				
				// Ponemos el flag a TRUE para salir del bucle
				lbAdhesion = true;
				
				break;
			}
		}
		
		if(lbAdhesion)
		{
			moLog.info("Union al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> correcta!");
		}
		else
		{
			moLog.info("Union al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> incorrecta!");
			throw new Exception("No se ha podido realizar la union al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
		}
	}

	/**
	 * Metodo que se encarga de forzar la union del Grupo de Trabajo especificado.
	 * @param grp
	 * @throws Exception
	 */
	private void unirseAlGrupo(PeerGroup grp) throws Exception{
		
		StructuredDocument creds = null;
		
		moLog.info("Se inicia proceso de union al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
		// No credential document is supplied, so the join relies on the group's membership service
		// accepting an empty credential.
		AuthenticationCredential authCred =	new AuthenticationCredential(grp, null, creds);
		
		MembershipService membership =
			grp.getMembershipService();
		
		Authenticator auth = membership.apply(authCred);
		
		// If the authenticator is not ready, the method throws without joining. The caller then
		// stops the whole network.
		if (auth.isReadyForJoin()) {
			
			membership.join(auth);
			
			// Esperamos la conexion con el SuperPeer dentro del grupo (hasta entonces el multicast no llega a nadie)
			long llLimite = System.currentTimeMillis() + PFC_Constantes.TIMEOUT_ESPERA_SUPERPEER;
			// The wait polls every 500 ms and ends at TIMEOUT_ESPERA_SUPERPEER. It does not throw
			// on timeout, so the join is reported as done even when no rendezvous connection
			// exists inside the group.
			while (!grp.getRendezVousService().isConnectedToRendezVous() && System.currentTimeMillis() < llLimite) {
				Thread.sleep(500);
			}
			
			moLog.debug("Union al grupo correcta. Nombre del Grupo<" + grp.getPeerGroupName() + "> ID del Grupo<" + grp.getPeerGroupID() + ">");
			moLog.info("Proceso de union al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> REALIZADO!");
		} else {
			moLog.info("No nos hemos podido unir al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
			throw new Exception("No nos hemos podido unir al Grupo<" + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
		}
	}

	
	/**
	 * Metodo que inicia el proceso de servicio del Peer
	 * Crea los canales de comunicacion Multicast y Unicast y
	 * lanza sus gestores en hilos propios
	 * @throws Exception Si no se puede crear el canal Unicast (el peer queda parado)
	 */
	public void ejecutaServicio() throws Exception
	{
		PipeAdvertisement loAdvPipeMC =null; // Anuncio del canal de comunicacion Multicast
		Thread loThread = null; // Objeto thread asociado a los gestores de comunicacion
						 // para la ejecucion del proceso
	
		try
		{
			moLog.debug("Se inicia proceso de creación de canal de comunicación Multicast");
			loAdvPipeMC = PFC_JxtaUtilidades.generarAdvertisement(PFC_Constantes.PIPE_MULTICAST_NOMBRE,
																  PFC_Constantes.PIPE_MULTICAST_ID,
																  this.getGrupo().getPeerGroupID(),
																  "JxtaPropagate");
			// A multicast failure is only logged. The peer keeps running with moSocketMC still
			// null, and enviarMensajeGrupo needs this socket to exist.
			moSocketMC = new JxtaMulticastSocket(this.getGrupo(), loAdvPipeMC);
			// Timeout 0 makes receive block with no limit. The manager thread ends through
			// terminarProceso and socket closing in pararServicio, not through a timeout.
			moSocketMC.setSoTimeout(0); // 0 = es bloqueante
			moLog.debug("Proceso de creación de canal de comunicación Multicast REALIZADO!");
			
			moGestioComunicacionMC = new PFC_PGestorComunicacionMC(moSocketMC, moGestionBD);
		    loThread = new Thread(moGestioComunicacionMC); // Creamos el thread
		    loThread.start(); // Lo ponemos en funcionamiento	
	
		} catch(Exception e) {
			moLog.error("No se puede iniciar canal de comunicacion Multicast:" + e.getMessage());
		}
		
		// moAdvPipe is kept in a field because enviarMensaje opens its outgoing sockets on the
		// same pipe. enviarMensaje must therefore run only after this block has succeeded.
		try
		{
			moLog.debug("Se inicia proceso de creación del Pipe del canal de comunicación Unicast");

			moAdvPipe = PFC_JxtaUtilidades.generarAdvertisement(PFC_Constantes.PIPE_UNICAST_NOMBRE,
																PFC_Constantes.PIPE_UNICAST_ID,
																this.getGrupo().getPeerGroupID(),
																"JxtaUnicast");

			moSocket = new JxtaServerSocket(this.getGrupo(), moAdvPipe);
			moSocket.setSoTimeout(0);
			
			moLog.debug("Proceso de creación de canal de comunicación Unicast REALIZADO!");

			moGestioComunicacion = new PFC_PGestorComunicacion(moSocket, moGestionBD);
		    loThread = new Thread(moGestioComunicacion); // Creamos el thread
		    loThread.start(); // Lo ponemos en funcionamiento			
		} catch(Exception e) {
			moLog.error("No se puede iniciar canal de comunicacion Unicast:" + e.getMessage());
			// Unlike multicast, a unicast failure stops everything, including the multicast thread
			// that may already be running, before rethrowing.
			pararServicio();
			throw new Exception(PFC_Constantes.ERROR_CONEXION_PEER);
		}
	}
	
	/**
	 * Metodo que se encarga de mandar a todos los pares
	 * del grupo el mensaje indicado
	 * @param poMensaje Mensaje a enviar al resto de pares
	 * @throws Exception Cualquier tipo de error
	 */
	public void enviarMensajeGrupo(PFC_Mensaje poMensaje) throws Exception
	{
		// The whole serialized message is sent as a single datagram, with no length prefix and no
		// size check here.
		DatagramPacket loDatos = null; // Objeto Datagrama con la informacion a enviar
		int liTam = -1;
		
		moLog.info("Petición de envío de mensaje al grupo desde el Peer<" + PFC_Constantes.NODO_NOMBRE + "> y el objeto mensaje<" + poMensaje + ">");

		byte[] byteVal = PFC_JxtaUtilidades.convertirObjectByteArray(poMensaje);

		// Creamos datagrama a partir de los datos válidos
		liTam = byteVal.length;
		loDatos = new DatagramPacket(byteVal, liTam);
		
		moLog.debug("Se envia mensaje al grupo desde el Peer<" + PFC_Constantes.NODO_NOMBRE + "> con un tamaño de<" + liTam + ">");
		System.out.println("*************Se envia mensaje al grupo desde el Peer<" + PFC_Constantes.NODO_NOMBRE + "> con un tamaño de<" + liTam + ">");
		
		// Se lo enviamos a los pares del grupo
		moSocketMC.send(loDatos);
		
		System.out.println("*********** Envío de mensaje al grupo desde el Peer<" + PFC_Constantes.NODO_NOMBRE + "> REALIZADO");
		moLog.info("Envío de mensaje al grupo desde el Peer<" + PFC_Constantes.NODO_NOMBRE + "> REALIZADO");
	}
	

	/**
	 * The exchange is one request and one reply per socket. Each side writes a 4-byte big-endian
	 * length followed by that many serialized bytes. A 1200-byte message travels as 1204 bytes. A
	 * null destination means the first connected SuperPeer.
	 */
	public void enviarMensaje(PFC_Mensaje poMensaje, PeerID poDestino)  throws Exception
	{
		PeerID loDestino = null; // Objeto con el peer de destino
		OutputStream loSalida = null; // Canal de salida asociado al socket, para envio de datos
		InputStream loInput = null; // Canal de entrada asociado al socket, para recibir datos
		DataOutput loDatosSalida = null; // Canal de salida a traves de datos
		DataInput loDatosIn = null; // Canal de entrada a traves de datos
		byte[] loDatos = null; // Byte array con la informacion a enviar
		JxtaSocket loSocket = null;
		PFC_Mensaje loMensaje = null;
		
		try
		{
			moLog.info("Peticion de envio de mensaje Unicast al destinatario<" + poDestino + ">");

			// Miramos el destinatario. Si es nulo, lo enviamos al SuperPeer
			loDestino = poDestino;

			if(poDestino == null)
			{
				moLog.info("Destinatario es SuperPeer");
				loDestino = (PeerID) this.getURISuperPeer(1);
			}

			// Indicamos que el socket utilizara sera creado utilizando los parametros del peer,
			// grupo, destino, un identificador y su nombre para indicarnosque estamos intentando realizar
			// una conexion bidireccional, un parametros para indicarnos el tiempo maximo para crear la
			// conexion en milisegundos y un booleano para indicarnos si la conexion es fiable
			// Se utiliza la referencia moAdvPipe para la conexion
			moLog.debug("Se inicia apertura de Socket para enviar mensaje a destino<" + loDestino + ">");
			// The final true asks for a reliable stream, and the pipe is the one created in
			// ejecutaServicio. TIMEOUT_SOCKET_UNICAST bounds only the connection attempt.
			loSocket = new JxtaSocket(this.getGrupo(),
									   loDestino,
									   moAdvPipe,
									   PFC_Constantes.TIMEOUT_SOCKET_UNICAST,
									   true);
			
			moLog.debug("Socket ABIERTO!");
			loSalida = loSocket.getOutputStream();
			loDatosSalida = new DataOutputStream(loSalida);

			// Convertimos el objeto a Byte[]
			loDatos = PFC_JxtaUtilidades.convertirObjectByteArray(poMensaje);
			int liTamano = loDatos.length;

			moLog.info("Se va a enviar mensaje con Tamnño<" + liTamano + ">");
			System.out.println("Se va a enviar mensaje con Tamnño<" + liTamano + ">");
								
			// DataOutputStream adds no buffering, so the length written through it reaches the
			// socket before the raw bytes written directly to loSalida.
			loDatosSalida.writeInt(liTamano);
			loSalida.write(loDatos);
			loSalida.flush();
			loSalida.close();
			
			moLog.info("Mensaje con Tamaño<" + liTamano + "> ENVIADO");
			System.out.println("Mensaje con Tamaño<" + liTamano + "> ENVIADO");

			// Obtenemos el canal de entrada asociado al socket para recibir
			// la respuesta al mensaje enviado
			loInput = loSocket.getInputStream();
			loDatosIn = new DataInputStream(loInput);

			moLog.debug("Canales de entrada abiertos..");

			liTamano = loDatosIn.readInt();
			moLog.debug("Mensaje recibido de Tamanyo<" + liTamano + ">");
			// The announced length is checked before it is used to allocate the buffer, so a
			// corrupt or hostile prefix is rejected before any allocation.
			PFC_JxtaUtilidades.validarTamano(liTamano);
			
			loDatos = new byte[liTamano];
			// readFully blocks until exactly liTamano bytes have arrived, or throws EOFException
			// if the stream ends first.
			loDatosIn.readFully(loDatos);
			loMensaje = (PFC_Mensaje) PFC_JxtaUtilidades.convertirByteArrayObject(loDatos);
			moLog.info("Mensaje recibido de<" + loMensaje.getPeerOrigen() + "> y Tipo<" + loMensaje.getTipoMensaje() + ">");
			System.out.println("**********Mensaje recibido de<" + loMensaje.getPeerOrigen() + "> y Tipo<" + loMensaje.getTipoMensaje() + ">");
			
			// Miramos la respuesta y la tratamos
			loInput.close();
			loSocket.close();
			
			// The reply is handled after the socket is closed. The handling can open further
			// unicast sockets (through realizarAltas), so they never overlap with this one.
			this.tratarRespuesta(loMensaje);
			
		} catch(Exception e) {
			moLog.error("Problemas al enviar mensaje Unicast:" + e);
			// Se cierra el socket (y sus canales) que haya quedado abierto
			if(loSocket != null && !loSocket.isClosed())
			{
				try {
					// Any failure, in sending, receiving, deserializing or handling the reply,
					// closes the socket here. The original cause is only logged, and the caller
					// gets a generic exception.
					loSocket.close();
				} catch (IOException e1) {
					moLog.error("Problemas al cerrar el Socket Unicast.", e1);
				}
			}
			throw new Exception("Problemas al enviar mensaje Unicast.");
		}
	}
	
	/**
	 * Metodo para el tratamiento de la resupuesta al mensaje enviado
	 * @param poMensaje Respuesta al mensaje enviado
	 * @throws Exception Cualquier tipo de error
	 */
	private void tratarRespuesta(PFC_Mensaje poMensaje) throws Exception
	{
		// Notices of new documents are collected during the loop and requested only after every
		// update has been applied. Requesting them inside the loop would nest new unicast
		// exchanges between updates.
		String[] lvsDatos = null; // Tiene dos valores. El primero, id documento. El segundo Peer (id) propietario del documento
		Vector loAltas = null; // Altas a gestionar, realizadas por overhearMechanism
		PFC_Rendimiento loRendimiento = null; // Objeto para la toma de tiempos
		
		moLog.info("Peticion para tratar mensaje tipo<" + poMensaje.getTipoMensaje() + ">");
		
		// The timer runs until tiempo() at the end. For updates it includes the time of every
		// nested request made by realizarAltas.
		loRendimiento = new PFC_Rendimiento("(Unicast)" + poMensaje.getTipoMensaje());
		
		if(poMensaje.getTipoMensaje().equals(PFC_Mensaje.TIPO_ACTUALIZACION))
		{
			// El nodo con el que acabo de intercambiar informacion, me ha indicado
			// que tengo que publicar una informacion que el otro nodo tiene y yo no
			// con id

			// Se inicia proceso de acutalizacion a traves de Unicast
			moLog.info("Se inicia proceso de actualizacion de documentos. Numero de actualizaciones a realizar<" +
							  (poMensaje.getActualizaciones() == null ? 0 : poMensaje.getActualizaciones().size()) +
							  ">");

			System.out.println("***********Se inicia proceso de actualizacion de documentos. Numero de actualizaciones a realizar<" +
							  (poMensaje.getActualizaciones() == null ? 0 : poMensaje.getActualizaciones().size()) +
							  ">");
			
			
			// A null or empty list means there is nothing to apply, and no requests for new
			// documents are made.
			Vector loActualizaciones = poMensaje.getActualizaciones();
			
			// Tenemos que realizar actualizaciones de la base de datos
			if(loActualizaciones != null && loActualizaciones.size() > 0)
			{						
				for(int i = 0; i < loActualizaciones.size(); i++)
				{
					// BAJA DOCUMENTO
					if(((PFC_Mensaje)loActualizaciones.elementAt(i)).getTipoMensaje().equals(PFC_Mensaje.TIPO_BAJA))
					{
						// Damos de baja el documento
						PFC_PeerComun.gestionarBajaDocumento((PFC_Mensaje)loActualizaciones.elementAt(i), moGestionBD);
					}
					
					// AVISO ALTA (DEL OVERHEARMECHANISM)
					if(((PFC_Mensaje)loActualizaciones.elementAt(i)).getTipoMensaje().equals(PFC_Mensaje.TIPO_AVISO_ALTA))
					{
						// A new array is created for each notice, so the entries stored in loAltas
						// do not share state.
						lvsDatos = new String[2];
						lvsDatos[0] = ((PFC_Mensaje)loActualizaciones.elementAt(i)).getIdDocumento();
						lvsDatos[1] = ((PFC_Mensaje)loActualizaciones.elementAt(i)).getPeerOrigen();
						
						moLog.info("Detectado nueva alta del documento con id<" + lvsDatos[0] + "> del propietario<" + lvsDatos[1] + ">");
						
						if(loAltas == null)
							loAltas = new Vector();

						loAltas.add(lvsDatos);
					}
					
					// CAMBIO DOCUMENTO
					if(((PFC_Mensaje)loActualizaciones.elementAt(i)).getTipoMensaje().equals(PFC_Mensaje.TIPO_CAMBIO))
					{
						// Incorporamos el documento completo
						PFC_PeerComun.gestionarModificacionDocumento((PFC_Mensaje)loActualizaciones.elementAt(i), moGestionBD);
					}
					
				}
										
				moLog.info("Numero de altas a procesar<" + ((loAltas != null) ? loAltas.size() : 0) + ">");	
				
				// Realizamos las altas a través de Unicast (el fichero no se propaga)
				realizarAltas(loAltas);
			}
		}
		
		// Documento enviado cuando realizamos peticion de ALTA al PEER propietario (o SUPERPEER, si no estaba disponible en ningun Peer)
		// a través de Unicast (el fichero no se propaga)
		if(poMensaje.getTipoMensaje().equals(PFC_Mensaje.TIPO_RESPUESTA_ALTA))
		{
			moLog.info("Se inicia proceso de alta de un nuevo documento. ");
			
			// Realizamos el alta del documento en base de datos y lo escribimos en disco
			PFC_PeerComun.gestionarAltaDocumento(poMensaje, moGestionBD);
			
			moLog.info("Proceso de alta de un nuevo documento realizado!");
		}
		
		// A message type other than the three handled above is timed and logged with no other
		// effect.
		loRendimiento.tiempo();
		
		moLog.info("Peticion para tratar mensaje tipo<" + poMensaje.getTipoMensaje() + "> FINALIZADA!");
	}

	/**
	 * Realizamos el alta de los identificadores informados a traves del Vector
	 * @param poAltas
	 * @throws Exception
	 */
	private void realizarAltas(Vector poAltas) throws Exception
	{
		String[] lvsDoc = null; // Tiene dos valores. El primero, id documento. El segundo Peer (id) propietario del documento
		PFC_Mensaje loMensaje = null;
		
		moLog.info("Peticion para tratar altas de documentos. Numero de altas informadas<" + ((poAltas != null) ? poAltas.size() : 0) + ">");	
		
		if(poAltas != null)
		{
			// Each entry is {document id, owner peer id as a URI string}. An empty or null vector
			// sends nothing.
			for(int i = 0; i < poAltas.size(); i++)
			{
				lvsDoc = (String[])poAltas.elementAt(i);

				// One request object is reused for both attempts, so the SuperPeer receives
				// exactly what the owner would have received.
				loMensaje = new PFC_Mensaje(PFC_Mensaje.TIPO_PETICION_ALTA);
				loMensaje.setIdDocumento(lvsDoc[0]);
				loMensaje.setPeerOrigen(PFC_Constantes.NODO_ID); // Identificador del Peer (nosotros)
				
				// A bad URI, an unreachable owner or a failing reply all fall back to the
				// SuperPeer. If that attempt also throws, the exception propagates and the
				// remaining entries are not requested.
				try
				{
					// Necesitamos obtener el documento del PEER que nos lo intercambio en OverhearMechanism
					// en el caso de fallo de obtencion del documento por ese medio, enviamos al SuperPeer
					this.enviarMensaje(loMensaje, 
							   		   (PeerID)IDFactory.fromURI(new URI(lvsDoc[1])));
				}
				catch(Exception ex)
				{
					// Intentamos obtener del SUPERPEER
					this.enviarMensaje(loMensaje, null);
				}
			}
		}
		moLog.info("Peticion para tratar altas de documentos REALIZADA");
	}
	
	// *************************************************************************
	// * PRIVADOS
	// *************************************************************************

	/**
	 * Obtenemos el ID del SuperPeer cuya pertenencia al grupo
	 * se corresponde con posicion introducida
	 * 
	 * @param piPosicionSuperPeer Posicion del SuperPeer cuyo identificador se debe devolver, ubicado dentro del listado obtenido con los resultado de busqueda
	 * @return Identificador de SuperPeer
	 * @throws Exception
	 */
	private ID getURISuperPeer(int piPosicionSuperPeer) throws Exception {
		
		// An empty string marks "no match". The method returns the ID object itself, and the
		// caller casts it to PeerID.
		String lsURI = "";
		
		Enumeration<ID> loSuperPeers = null; // Variable para obtener la lista de SuperPeers que tenemosconectados
		int liIndice = 1;
		ID loSP = null;
		
		// Indicamos que queremos obtener del grupo NetPeerGroup el "gestor" de relaciones con el SuperPeer y pedimos
		// que nos busque los SuperPeers a los que estamos conectados
		loSuperPeers = moRed.getNetPeerGroup().getRendezVousService().getConnectedRendezVous();
		
		// If the rendezvous service returns no enumeration, the whole JVM exits instead of
		// throwing.
		if (loSuperPeers == null) {
			
			System.out.println("Error - No disponemos de ningun SuperPeer.");
			System.exit(-1);
		}
		
		while (loSuperPeers.hasMoreElements()) {
			loSP = loSuperPeers.nextElement();
			if (liIndice == piPosicionSuperPeer) {
				lsURI = loSP.toURI().toString();

				break;
			}
		}
				
		// With no connected rendezvous, lsURI stays empty and an exception is thrown instead of
		// returning null.
		if (lsURI.equals("")) {
			throw new Exception("No se puede obtener el identificador de SuperPeer");
		} else {
			return loSP;
		}
	}

	/**
	 * Asignamos nuestro peerGroup
	 * @param poGrupo Peergroup sobre el que estamos trabajando (grupo)
	 */
	private void setGrupo(PeerGroup poGrupo)
	{
		moGrupo = poGrupo;
	}

	/**
	 * Obtenemos el peergroup al que pertenecemos
	 * @return PeerGroup en el queestamos trabajando
	 */
	public PeerGroup getGrupo()
	{
		return moGrupo;
	}

	/**
	 * Metodo que para el servicio de escucha del socket
	 */
	public void pararServicio()
	{
		// Every resource is checked for null and reset to null after release. This lets the method
		// be called from the constructor's failure paths, where only part of the state exists, and
		// called more than once.
		moLog.info("Peticion para parar conexion del Peer<" + PFC_Constantes.NODO_NOMBRE + "> del Grupo<"
							         + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + ">");
		
		// Paramos le grupo
		if(moGrupo != null)
		{
			// The working group is stopped and unreferenced before its sockets and threads, and
			// the NetworkManager is stopped last.
			moLog.info("Se para Grupo.");
			moGrupo.stopApp();
			moGrupo.unref();
			moGrupo = null;
			moLog.info("Grupo PARADO!");
		}
		
		
		// Paramos los Thread de gestion de comunicacion
		if(moGestioComunicacionMC != null)
		{
			// terminarProceso is called before the sockets are closed. A manager blocked in an
			// untimed receive or accept may only return once its socket closes below.
			moLog.info("Se para Thread comunicacion Multicast");
			moGestioComunicacionMC.terminarProceso();
			moGestioComunicacionMC = null;
			moLog.info("Thread comunicacion Multicast PARADO!");
		}
		
		if(moGestioComunicacion != null)
		{
			moLog.info("Se para Thread comunicacion Uniicast");
			moGestioComunicacion.terminarProceso();
			moGestioComunicacion = null;
			moLog.info("Thread comunicacion Unicast PARADO!");
		}
		
		// Cerramos el Socket para que no se quede bloqueado el poder acceder de nuevo al sistema
		if(moSocket != null)
		{
			try {
				moLog.info("Se cierra Socket Unicast.");

				moSocket.close();

				moLog.info("Socket Unicast CERRADO.");
			} catch (IOException e) {
				moLog.error("Problemas al cerrar el Socket Unicast.", e);
			}
			moSocket = null;
		}
		if(moSocketMC != null)
		{
			moLog.info("Se cierra Socket Multicast.");

			moSocketMC.close();
			
			moLog.info("Socket Multicast CERRADO.");

			moSocketMC = null;
		}

		// Cerramos la conexion
		if(moRed != null)
		{
			moLog.info("Se cierra NetworkManager");

			// Stopping the network ends the NetPeerGroup, which getURISuperPeer reads through
			// moRed. moRed is then null, so no message can be sent after this point.
			moRed.stopNetwork();
			moRed = null;
			
			// Liberamos todos los recursos
			System.gc(); 
			// The collections and finalization run after the network stops, so resources held by
			// finalizable objects are released before another connection is attempted.
			System.runFinalization(); 
			System.gc(); 			
			
			moLog.info("NetworkManager CERRADO!");
		}
		
		moLog.info("Conexion del Peer<" + PFC_Constantes.NODO_NOMBRE + "> del Grupo<"
		         + PFC_Constantes.GRUPO_TRABAJO_NOMBRE + "> PARADA!");		
	}
}

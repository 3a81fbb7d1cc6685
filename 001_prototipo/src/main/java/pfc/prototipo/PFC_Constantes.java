package pfc.prototipo;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;

import org.apache.log4j.Logger;

import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_JxtaID;

/**
 * Shared mutable state: every field is public static and non-final, so later code can overwrite
 * any of these values; crearConfiguracion, for one, replaces NODO_ID and both pipe IDs.
 */
public class PFC_Constantes {
	private final static Logger moLog = Logger.getLogger(PFC_Constantes.class);
	//Variables para la interfaz gráfica
	public static int PANTALLA_ANCHO = 900;
	public static int PANTALLA_ALTO = 800;
	
	//Directorio de trabajo
	public static String DIRECTORIO = File.separator + "documentos" + File.separator;                //Directorio donde se guardan los documentos
	
	//Extensión del documento
    public static String DOCUMENTO_EXTENSION = ".xml";                   //Extensión que identifica a nuestros documentos
    
    public static boolean ESTOY_CONECTADO = false;            //Controla si estoy o no conectado
    
    //Variables con los diferentes literales de ETIQUETAS
    public static String ESTADO_CONECTADO = "Connected";            //Etiqueta para indicar que estoy conectado a la red
    public static String ESTADO_DESCONECTADO = "Disconnected";      //Etiqueta para indicar que estoy desconectado de la red
    public static String ESTADO_CONECTANDO = "Connecting...";       //Etiqueta para indicar que estoy conectando a la red
    
	//***************************************************************************
    //Nombres elementos de la interfaz gráfica   
    public static String PANEL_ESTADO_NOMBRE = "PanelEstado";
    public static String LABEL_ESTADO_NOMBRE = "LabelEstado";
    public static String PROGRESO_BARRA = "BarraProgreso";
    public static String MENU_CONEXION = "Connection";
    public static String MENU_CONEXION_GESTION = "Manage";
    public static String MENU_FICHEROS = "Files";
    public static String MENU_FICHEROS_LISTAR = "List";
    public static String MENU_FICHEROS_NUEVO = "New";
    public static String MENU_SISTEMA = "System";
    public static String MENU_SISTEMA_CONFIGURAR = "Configure";
    public static String MENU_SISTEMA_SALIR = "Exit";
    
    //***************************************************************************
    //Nombre reservado para el grupo
    public static String GRUPO_TRABAJO_NOMBRE = "PFC_GrupoTrabajo";                          /** Nombre del grupo de trabajo donde participan mis peer (nodos) */
    public static String GRUPO_TRABAJO_DESC = "Grupo Gestion Documentos";                    /** Descripcion corta del grupo */
    /**
     * Stays empty until crearConfiguracion fills it. The same holds for PIPE_UNICAST_ID.
     */
    public static String PIPE_MULTICAST_ID = "";                                             /** ID del Pipe para canal multicast **/
    public static String PIPE_MULTICAST_NOMBRE = "ComunicacionGrupo";    	                 /** Nombre pipe para canal multicast **/
    public static String PIPE_UNICAST_ID = "";                                               /** ID del Pipe para canal punto a punto **/
    public static String PIPE_UNICAST_NOMBRE = "ComunicacionPeer";    	                     /** Nombre pipe para canal punto a punto **/
    public static String NODO_NOMBRE_PREFIJO = "PFC_Nodo";                                   /** Prefijo para rellenar el nombre del nodo/peer */
    public static String SUPERPEER_NOMBRE_PREFIJO = "PFC_SuperPeer";                         /** Prefijo para rellenar el nombre del superPeer */
    public static String SUPERPEER_IP = "127.0.0.1";                                             //IP del SuperPeer donde conectar
    public static String SUPERPEER_PUERTO = "9717";                                          //Puerto del SuperPeer donde conectar
    /**
     * Both timeouts are in milliseconds: 30000 is 30 s, and 15000 below is 15 s.
     */
    public static int TIMEOUT_ESPERA_SUPERPEER = 30000;                                     //Número de milisegundos que va a esperar como máximo para conectar a SuperPeer
    public static int TIMEOUT_SOCKET_UNICAST = 15000;                                     //Número de milisegundos que va a esperar como máximo para cerrar Socket Unicast
    /**
     * 16 * 1024 * 1024 = 16777216 bytes.
     */
    public static int MENSAJE_TAMANO_MAXIMO = 16 * 1024 * 1024;                            //Número máximo de bytes de un mensaje recibido
    
    //Parámetros que se recogen de la configuración
    public static boolean CAMBIO_CONFIGURACION = false;                         //Indica si se ha cambiado la configuración del sistema. Puede ser porque no se haya cargado la configuración o porque se modifica
    public static String NODO_NOMBRE = "";       		                                     /** Nombre del peer */
    public static String NODO_ID = "";                                                       /** ID del peer */
    
    
    //***************************************************************************
    //Nombre de la BBDD
    public static String BD_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";                 /** Driver para acceder a la Base de Datos */
    public static String BD_NOMBRE = "PFCGrupoBD";                                           /** Nombre de la BBDD que voy a utilizar. */
    /**
     * Built once when the class loads, so assigning BD_NOMBRE later does not change BD_URL. With
     * create=true, Derby creates the database if it does not exist yet.
     */
    public static String BD_URL = "jdbc:derby:" + BD_NOMBRE + ";create=true";                 /** Ruta de acceso a la base de datos Derby embedded + create=true */
    
    //Nombre de las tablas de la BBDD
    public static String TABLA_CONFIGURACION = "CONFIGURACION";                              /** El nombre de la tabla Configuracion del sistema */
    public static String TABLA_DOCUMENTOS =  "DOCUMENTOS";                                   /** El nombre de la tabla Documentos */
    
    //Nombre de los campos de la tabla configuración
    public static String CONFIGURACION_NOMBRE_PEER = "CONF_NombrePeer";	                    /** Nombre del peer */
    public static String CONFIGURACION_ID_PEER = "CONF_IdPeer";		                        /** ID del peer */
    public static String CONFIGURACION_NOMBRE_GRUPO = "CONF_NombreGrupo";                    /** Nombre del grupo de trabajo donde participan mis peer (nodos) */
    public static String CONFIGURACION_ID_PIPE_MULTICAST = "CONF_IdPipeMulticast";           /** ID del Pipe para canal multicast **/
    public static String CONFIGURACION_ID_PIPE_UNICAST = "CONF_IdPipeUnicast";               /** ID del Pipe para canal punto a punto */
    public static String CONFIGURACION_SUPERPEER_IP = "CONF_SuperPeerIP";                   /** Dirección IP del SuperPeer */
    public static String CONFIGURACION_SUPERPEER_PUERTO = "CONF_SuperPeerPuerto";           /** Puerto de conexión del SuperPeer */
    public static String CONFIGURACION_DIRECTORIO = "CONF_Directorio";                       /** Directorio de trabajo donde se guardan los documentos */
    public static String CONFIGURACION_CAMBIOS = "CONF_Cambios";                             /** Cambios de la configuración */
    
    //Nombre de los campos de la tabla documentos
    public static int DOCUMENTOS_LON_NOMBRE = 30;                                            /** Longitud máxima del nombre del documento */
    public static String NOMBRE_APLICACION = "PFC - Gestión de Documentos";
	 
    //***************************************************************************
    //Etiquetas que aparecen referidas a los documentos
    public static String LISTA_DOCUMENTOS = "Showing documents:";         //Etiqueta para la lista de documentos
    public static String LISTA_COLUMNA_DOCUMENTO = "Document";              //Indicación referenciante a todos los documentos de una columna
    public static String LISTA_COLUMNA_FECHA = "Date";                      //Indicación referenciante a las fechas en las que estan los documentos de una columna
    public static String LISTA_COLUMNA_PROPIETARIO = "O.";                       //Indicación donde se indica si soy propietario o no del documento
    public static String EDICION_LABEL = "Name:";                          //Etiqueta para donde se escribe el nombre
    public static String BOTON_GUARDAR = "Save";                          //Etiqueta para botón guardar documento
    public static String BOTON_ELIMINAR = "Delete";                        //Etiqueta para botón eliminar documento
    
    //***************************************************************************
    //Etiquetas que aparecen referidas a la configuración
    public static String ETIQUETA_NOMBRE_PEER = "Peer name:";
    public static String ETIQUETA_ID_PEER = "Peer ID:";
    public static String ETIQUETA_NOMBRE_GRUPO = "Group name:";
    public static String ETIQUETA_ID_GRUPO = "Group ID:";
    public static String ETIQUETA_NOMBRE_CANAL_GRUPO = "Channel group name:";
    public static String ETIQUETA_ID_CANAL_GRUPO = "Channel group ID:";
    public static String ETIQUETA_NOMBRE_CANAL_UNICAST = "Individual channel name:";
    public static String ETIQUETA_ID_CANAL_UNICAST = "Individual channel ID:";
    public static String ETIQUETA_DATOS_SUPERPEER = "SuperPeer:";
    public static String ETIQUETA_DIRECTORIO = "Working directory:";
    public static String ETIQUETA_SUPERPEER_IP = "IP SuperPeer:";
    public static String ETIQUETA_SUPERPEER_PUERTO = "Port SuperPeer:";
    
    //***************************************************************************
    //Etiquetas que aparecen referidas al sistema
    public static String BOTON_CONECTAR = "Connect";
    public static String BOTON_DESCONECTAR = "Disconnect";
    
    //***************************************************************************
    //Títulos que aparecen en los avisos
	public static String TITULO_AVISO_NOMBRE_DOCUMENTO = "Save";                          //Aviso que se muestra cuando falta por poner el nombre del documento al querer cargar el contenido
	public static String TITULO_AVISO_ERROR_CREAR_DOCUMENTO = "Error - Document";           //Aviso que se muestra cuando no se ha podido crear el documento físicamente
	public static String TITULO_AVISO_MODIFICAR_DOCUMENTO = "Change";                     //Aviso que se muestra cuando se modifica el contenido de un documento
    
    //***************************************************************************
    //Avisos que se muestran en las ventanas de información para el usuario
	public static String AVISO_NOMBRE_DOCUMENTO = "Need to enter the document name!";                                                     //Aviso que se muestra cuando falta por poner el nombre del documento al querer cargar el contenido
	public static String AVISO_CONTENIDO_DOCUMENTO = "Need to introduce the contents of the document!";                                    //Aviso que se muestra cuando falta por poner el contenido del documento
	public static String AVISO_ERROR_CREAR_DOCUMENTO = "Failed to create the document. Verify that there already exist.";                   //Aviso que se muestra cuando no se ha podido crear el documento físicamente
	public static String AVISO_ERROR_CREAR_DOCUMENTO_FORMATO = "Failed to create the document.\nCheck content / format.\nCheck the working directory.";  //Aviso que se muestra cuando no se ha podido crear el documento físicamente por un problema de formato
	public static String AVISO_ERROR_INFORMAR_GRUPO_ALTA = "Unable to send the new document Group.\n New document is stored as back-ordered. \n Disconnection of the group is made.";  //Aviso que se muestra cuando no se ha podido informar al grupo de un documento nuevo
	public static String AVISO_ERROR_INFORMAR_GRUPO_BAJA = "Unable to send the document down Group.";  //Aviso que se muestra cuando no se ha podido informar al grupo de un documento borrado
	public static String AVISO_ERROR_INFORMAR_GRUPO_MODIFICAR = "Unable to send the Group document changes.";  //Aviso que se muestra cuando no se ha podido informar al grupo de un documento modificado
	public static String AVISO_ERROR_PEDIR_SP_ACTUALIZACIONES = "Could not ask for available updates SuperPeer.";  //Aviso que se muestra cuando no se pueden pedir al SuperPeer las actualizaciones disponibles
	public static String AVISO_ERROR_ENVIAR_MODIFICACIONES = "Unable to send the changes made to Group.";  //Aviso que se muestra cuando no se ha podido enviar al Grupo las modificaciones realizadas en local
	public static String AVISO_ERROR_CARGA_FICHERO = "Could not load the file.";  //Aviso que se muestra cuando no ha podido cargarse el fichero para enviarlo al grupo
	public static String AVISO_ERROR_LON_NOM_DOCUMENTO = "Document Name Size very high (Max.30).";  //Aviso que se muestra cuando el nombre del documento tiene un tamaño muy alto
	public static String AVISO_NOMBRE_ERRONEO = "The document name or extension is not correct (xxx.xml)";  //Aviso que se muestra cuando el nombre o la extensión del documento no es correcta
	public static String AVISO_ERROR_MODIFICAR_DOCUMENTO = "Unable to modify the document.\nCheck content / format.";  //Aviso que se muestra cuando no se ha podido modificar el documento
	public static String AVISO_OK_MODIFICAR_DOCUMENTO = "The document has been modified!";  //Aviso que se muestra cuando se ha modificado correctamente el documento
	public static String AVISO_ERROR_ELIMINAR_DOCUMENTO = "Unable to delete the document";  //Aviso que se muestra cuando no se ha podido eliminar el documento
	public static String AVISO_ERROR_ALTA_NOTIFICACION = "Unable to enlist in the notice.";  //Aviso que se muestra cuando no se ha podido dar de alta en el aviso
	public static String AVISO_NO_MODIFICAR_NOMBRE_RAIZ = "Not modify the name of the root node.";  //Aviso que se muestra cuando se intenta modificar el nombre del nodo raiz
	public static String AVISO_CONFIRMAR_BORRAR_DOCUMENTO = "¿Sure you want to delete the document?";  //Aviso que se muestra cuando se va a borrar el documento
	public static String AVISO_DIRECTORIO_NO_VALIDO = "Invalid Directory!";  //Aviso que se muestra cuando el directorio no es válido
	public static String AVISO_SUPERPEERIP_NO_VALIDO = "No valid IP SuperPeer!";  //Aviso que se muestra cuando la IP del SuperPeer no es válida
	public static String AVISO_SUPERPEERPUERTO_NO_VALIDO = "Invalid port SuperPeer!";  //Aviso que se muestra cuando el Puerto del SuperPeer no es válido
	public static String AVISO_DIRECTORIO_NO_CAMBIADO = "Failed to change directory!";  //Aviso que se muestra cuando el directorio no se ha podido cambiar
	public static String AVISO_SUPERPEERIP_NO_CAMBIADO = "Unable to change the IP of SuperPeer!";  //Aviso que se muestra cuando la IP del SuperPeer no se ha podido cambiar
	public static String AVISO_SUPERPEERPUERTO_NO_CAMBIADO = "Unable to change the Port of SuperPeer!";  //Aviso que se muestra cuando el Puerto del SuperPeer no se ha podido cambiar
	public static String AVISO_DIRECTORIO_OK_CAMBIADO = "Working directory changed!";  //Aviso que se muestra cuando se ha cambiado el directorio de trabajo
	public static String AVISO_SUPERPEERIP_OK_CAMBIADO = "SuperPeer IP modified!";  //Aviso que se muestra cuando se ha cambiado la IP del SuperPeer
	public static String AVISO_SUPERPEERPUERTO_OK_CAMBIADO = "SuperPeer Port modified!";  //Aviso que se muestra cuando se ha cambiado el PUERTO del SuperPeer
	
	//***************************************************************************
	//Códigos que se usan en el Canal Multicast y en las peticiones de los documentos al SuperPeer
	public static String NOTIFICACION_ALTA = "A";  //Tipo de notificación que indica que se va a enviar un ALTA de un nuevo documento
	public static String NOTIFICACION_BAJA = "B";  //Tipo de notificación que indica que se va a enviar una BAJA
	public static String NOTIFICACION_MODIFICACION = "M";  //Tipo de notificación que indica que se va a enviar una notificación de modificacion de un documento del nodo
	
	//Método para la creación del nombre del documento en local
	//El documento queda siempre dentro de la ruta: el nombre no puede llevar directorios
	public static String componeNomDocFisico(String psRuta, String psNodo, String psNombre) {
		// Drops the first 14 characters of psNodo, so a psNodo shorter than 14 throws
		// StringIndexOutOfBoundsException. Example: a node whose text after the first 14
		// characters is "xyz", with name "doc.xml", gives "xyz_doc.xml".
		String lsNombre = psNodo.substring(14) + "_" + psNombre;
		// File.getName keeps only the last path segment, so any name containing a separator fails
		// this check. For example, "xyz_../a.xml" yields "a.xml", which differs from the full name
		// and is rejected.
		if (!new File(lsNombre).getName().equals(lsNombre))
			throw new IllegalArgumentException("Nombre de documento no valido<" + lsNombre + ">");
		return (psRuta + lsNombre);
	}
	
	//Método para la creación del identificador del documento (nodo + nombre sin extensión)
	public static String componeIdDoc(String psNodo, String psNombre) {
		// Cuts the last 4 characters, the length of ".xml", and assumes the name carries that
		// extension. "informe.xml" becomes "informe". A name shorter than 4 characters throws.
		return (psNodo.substring(14) + "_" + psNombre.substring(0,psNombre.length()-4));
	}
	
	public static String ERROR_CONEXION_PEER = "Peer can not connect to the network";  //Error para saber qué falla durante la conexión del peer en su creación
	public static String ERROR_CARGA_CONFIGURACION_PEER = "Peer can not load / create configuration";  //Error para saber qué falla durante la conexión del peer en su creación
	public static String ERROR_INI_RED_PEER = "Peer network can not initialize";  //Error para saber qué falla durante la conexión del peer en su creación
	public static String ERROR_NO_CONEXION_SUPERPEER = "Unable to establish connection with SuperPeer";
	public static String ERROR_NO_CONEXION_GRUPO = "Can not be attached to the Group";
	
	/******************************************************************/
	//Método para verificar la existencia de un directorio, y si es necesario crearlo
	public static void verificaDirectorio(String psDirectorio) throws Exception {
		// Missing parent directories are created too, because mkdirs is used. If creation fails,
		// an exception stops the caller.
		File loDirectorio = null;
		loDirectorio = new File(psDirectorio);
		if (!loDirectorio.exists()) {
			moLog.info("Directorio <" + psDirectorio + "> no existe en el sistema. Se crea");
			if (!loDirectorio.mkdirs())
				throw new Exception("No se ha podido crear el directorio <" + psDirectorio + ">");
			moLog.info("Directorio <" + psDirectorio + "> creado!");
		}
	}
	
	//Método para cargar la configuración y verificar el directorio de trabajo
	//Si no existe el directorio se crea
	public static void cargarConfiguracion(PFC_BDGestion poGestionBD) throws Exception {
		// The check runs after loading, so it verifies whatever DIRECTORIO holds once the
		// configuration is in place.
		poGestionBD.cargaConfiguracion();
		verificaDirectorio(DIRECTORIO);
	}
	
	//Método para crear la configuración y verificar el directorio de trabajo
	//Si no existe el directorio se crea
	public static void crearConfiguracion(PFC_BDGestion poGestionBD, boolean pbSoySuperPeer) throws Exception {
		// NODO_NOMBRE must be set before this call. All three IDs must exist before
		// inicializaSistema, which receives them.
		NODO_ID = PFC_JxtaID.createPeerID(NODO_NOMBRE, GRUPO_TRABAJO_NOMBRE).toString();
		PIPE_MULTICAST_ID = PFC_JxtaID.createPipeID(PIPE_MULTICAST_NOMBRE, GRUPO_TRABAJO_NOMBRE).toString();
		PIPE_UNICAST_ID = PFC_JxtaID.createPipeID(PIPE_UNICAST_NOMBRE, GRUPO_TRABAJO_NOMBRE).toString();
		// The argument order is not the field order: PIPE_UNICAST_ID comes after SUPERPEER_PUERTO.
		poGestionBD.inicializaSistema(NODO_NOMBRE, NODO_ID, GRUPO_TRABAJO_NOMBRE, PIPE_MULTICAST_ID, DIRECTORIO, SUPERPEER_IP, SUPERPEER_PUERTO, PIPE_UNICAST_ID, pbSoySuperPeer);    
		verificaDirectorio(DIRECTORIO);
	}
	
	//Método para validar la IP
	//Devolverá true si tiene formato xxx.xxx.xxx.xxx donde xxx = {0,1...9}{0,1...9}{0,1...9} donde los dos 
	//últimos números de la terna posiblemente vacíos
	public static boolean validarIP(String psIP) {
		//Si no existe la cadena IP se para
		if (psIP == null || psIP.length() == 0)
			return false;
		
		//Si existe verifico que sea correcta
		//Si tiene formato xxx.xxx.xxx.xxx devuelve true
		if (psIP.matches("[0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3}")) {
			return true;
		} else {
			return false;
		}
	}
	
	//Método para validar un puerto
	//Devolverá true si tiene formato 97xx, siendo el "xx" entre {0,1...9} por separado
	public static boolean validarPuerto(String psPuerto) {
		//Si no existe la cadena del puerto se para
		if (psPuerto == null || psPuerto.length() == 0)
			return false;
		
		//Si existe verifico que sea correcta
		//Si tiene formato 97xx donde xx = {0,1...9}{0,1...9}, donde el segundo {0,1...9} no puede ser 0
		if (psPuerto.matches("[9][7][0-9][1-9]")) {
			return true;
		} else {
			return false;
		}
	}
	
	//Método para saber en qué ventana está el ActionEvent
	//
	//RECIBE
	// e 				-> ActionEvent
	//
	//DEVUELVE
	// PFC_PanelPrincipal -> Elemento en el que se está
	//
	public static PFC_PanelPrincipal getPrincipalMenu(ActionEvent e) {
		// Relies on a fixed nesting: the item sits in a JPopupMenu whose invoker is a JMenu,
		// inside a JMenuBar, JPanel, JLayeredPane and JRootPane, whose parent is the
		// PFC_PanelPrincipal. Any change to that nesting throws ClassCastException.
		return (PFC_PanelPrincipal)((JRootPane)((JLayeredPane)((JPanel)((JMenuBar)((JMenu) ((JPopupMenu)((Component) e.getSource())
			.getParent()).getInvoker()).getParent()).getParent()).getParent()).getParent()).getParent();
	}
	
	//Método para saber en qué ventana está el ActionEvent
	//
	//RECIBE
	// e 				-> ActionEvent
	//
	//DEVUELVE
	// PFC_PanelPrincipal -> Elemento en el que se está
	//
	public static PFC_PanelPrincipal getPrincipal(ActionEvent e) {
		// The event source must be a Component, or this cast fails.
		Component loComponente = (Component) e.getSource();
		// Walks up the parents until it reaches a PFC_PanelPrincipal. It returns null when no
		// ancestor is one.
		while ( !(loComponente == null || loComponente instanceof PFC_PanelPrincipal ) ) {
			loComponente = loComponente.getParent();
		}
		return (PFC_PanelPrincipal)loComponente;		
	}
}

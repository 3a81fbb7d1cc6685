package pfc.prototipo;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.KeyStroke;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.peer.PFC_Peer;

/********************************************************************************************
 * Clase: PFC_PanelPrincipal
 * 
 * Descripcion: Clase PPP del prototipo, se encarga de generar todo el entorno grafico de la
 * aplicacion. Controla los trabajos a realizar por el usuario y enmascara el proceso de comunicaciones
 **********************************************************************************************/
public class PFC_PanelPrincipal extends JFrame {
	/**Logger para realizar las trazas.**/
	private static final Logger moLog = Logger.getLogger(PFC_PanelPrincipal.class);
	
	/**Conexion a la base de datos donde tendremos toda la informacion**/
	private PFC_BDGestion moGestionBD = null;
	
	/**Paneles asociados al menu de la aplicacion**/
	private PFC_PanelConectarConexion moPanelGestion; //Panel CONEXIONES
	/**
	 * NUEVO and LISTAR share one panel class. The boolean passed at creation selects local files
	 * (true) or remote files (false).
	 */
	private PFC_PanelListarFicheros moPanelListar; //Panel LISTAR
	private PFC_PanelListarFicheros moPanelNuevo; //Panel NUEVO
	private PFC_PanelConfigurar moPanelConfigurar; //Panel CONFIGURAR
	private JPanel moPanelEstado;
	
	/**Opcion que tenemos actualmente seleccionada en el menu**/
	private String msOpcionMenu = "";
	
	/**Instancia de PFC_Peer para realizar las comunicaciones**/
	private PFC_Peer moPeer = null; 

	/**********************************PROCESOS A NIVEL APLICACION*****************************************/
	/**Constructor de la clase
	 */
	public PFC_PanelPrincipal() {
		//Se genera el titulo de la ventana principal
		super(PFC_Constantes.NOMBRE_APLICACION + " : " + PFC_Constantes.NODO_NOMBRE);
		boolean lbExisteConfig = false;
		
		// Any failure while opening the database or loading or creating the configuration ends the
		// process with status -1 before any window is built.
		try
		{
			//Accedemos a la base de datos, solo se accede a este fichero que esta en local
			moGestionBD = new PFC_BDGestion();
			
			//Verificar si existe la tabla de configuracion
			lbExisteConfig = moGestionBD.existeTabla(PFC_Constantes.TABLA_CONFIGURACION);
			
			//SI- Entonces se carga las propiedades desde la base de datos porque no es la primera vez.
			//NO- Se crea la tabla y una vez creada se cargan las propiedades desde la base de datos.
			if(lbExisteConfig)
			{
				moLog.info("Se carga configuracion.");
				PFC_Constantes.cargarConfiguracion(moGestionBD);
			}
			else
			{
				//Es necesario configurar al arrancar la aplicacion porque es la primera vez
				moLog.info("Aplicacion en proceso de inicializacion. Se carga configuracion por primera vez");
				//Se toma el directorio por defecto y el peer lo tomara como la ruta absoluta de trabajo inicial
				PFC_Constantes.DIRECTORIO = (new File(".")).getCanonicalPath()+PFC_Constantes.DIRECTORIO;
				moLog.info("Se establece el directorio de trabajo inicial<"+PFC_Constantes.DIRECTORIO+">");
				// crearConfiguracion runs after DIRECTORIO was made absolute. The first stored
				// directory is therefore the canonical working directory followed by the default
				// value DIRECTORIO held before. getCanonicalPath can throw IOException, which ends
				// in the catch below.
				PFC_Constantes.crearConfiguracion(moGestionBD, false);
			}		
		}
		catch(Exception e)
		{
			moLog.error("No se ha podido iniciar la solucion:"+e.getLocalizedMessage());
			System.out.println("No se ha podido iniciar la solucion");
			// moGestionBD is still null if the PFC_BDGestion constructor itself failed.
			if(moGestionBD != null)
				moGestionBD.cerrarConexion();
			System.exit(-1);
		}
	}
	
	/**Invoca la generacion de la pantalla principal de la aplicacion
	 * @param args
	 */
	public static void main(String[] args) {
		// The value -1 is never used, because every path that leaves it unset exits.
		int liNumeroNodo = -1;
		//Generamos nuevo panel window con este proceso
		final PFC_PanelPrincipal loVentana;
		
		//Se cargan las propiedades de trazas
       	try
       	{
        	// Logging is configured first because every later error path writes through moLog. The
        	// file name is relative, so it is resolved against the working directory.
        	PropertyConfigurator.configure("log4j.properties");
       	}
       	catch(Exception e)
       	{
       		System.out.println("ERROR: Problemas al inicializar el sistema de trazas. Verifique su instalación para poder utilizar la solución.");
       		System.exit(-1);
       	}
        
		//Se recoge el numero de nodo, este parametro sera lo que distinga la instancia de este nodo
		//en todo el sistema P2P
		if(args == null || args.length == 0)
		{
			// Only args[0] is read and any further arguments are ignored.
			moLog.error("Parámetro que indica número de nodo no existe!. Introducir número de nodo.");
			System.out.println("Parámetro que indica número de nodo no existe!. Introducir número de nodo.");
			System.exit(-1);
		}
		
		//Convertir parametro a entero y si no es formato numerico da error
		try
		{
			// Text that is not a decimal int, such as "a" or "99999999999", fails here. A value
			// like "-3" is accepted and gives the prefix followed by -3.
			liNumeroNodo = new Integer(args[0]).intValue();
		}
		catch(Exception e)
		{
			moLog.error("Formato del parámetro erróneo. Debe ser un numérico entero.");
			System.out.println("Formato del parámetro erróneo. Debe ser un numérico entero.");
			System.exit(-1);
		}
		
		//Concatenar el prefijo con el numero de nodo para obtener el nombre del nodo
		PFC_Constantes.NODO_NOMBRE = PFC_Constantes.NODO_NOMBRE_PREFIJO + liNumeroNodo;
		// NODO_NOMBRE must be set before the constructor runs, because the window title is built
		// from it in the super call.
		moLog.debug("Se inicia el proceso de creacion del Panel Principal para Nodo<"+PFC_Constantes.NODO_NOMBRE+">");
		//Se muestran los bordes (solo afecta a las ventanas creadas despues)
		JFrame.setDefaultLookAndFeelDecorated(true); 
		//Creacion de la instancia de la clase
		loVentana = new PFC_PanelPrincipal();
		//Se delega al hilo encargado de refrescar el GUI, la generacion de la pantalla principal
		EventQueue.invokeLater(new Runnable()
		{
			// The constructor and its database work run on the main thread. Only building the
			// window is handed to the event dispatch thread.
			public void run()
			{
				loVentana.generarPantallaPrincipal(); 
			}
		});
	}

	/**Este metodo crea una ventana de swing con un menu para realizar todas las acciones
	 */
	private void generarPantallaPrincipal() {
		//Establecer nombre a la aplicacion 
		setName(PFC_Constantes.NOMBRE_APLICACION);
		
		//Establecer operacion a realizar cuando se cierra la ventana
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		//Establecer tamaño de la ventana
		setSize(PFC_Constantes.PANTALLA_ANCHO, PFC_Constantes.PANTALLA_ALTO);

		//Generar menu
		generarMenu();

		//Panel estado
		moPanelEstado = new JPanel();
		moPanelEstado.setBorder(BorderFactory.createEtchedBorder());
		moPanelEstado.setName(PFC_Constantes.PANEL_ESTADO_NOMBRE);
		
		//Texto estado
		JLabel loTexto = (PFC_Constantes.ESTOY_CONECTADO)?new JLabel(PFC_Constantes.ESTADO_CONECTADO):new JLabel(PFC_Constantes.ESTADO_DESCONECTADO);
		loTexto.setName(PFC_Constantes.LABEL_ESTADO_NOMBRE);
		// The label must be the first component added to moPanelEstado, because
		// cambiarNotificacionEstado reaches it as getComponent(0).
		moPanelEstado.add(loTexto);
		
		//Barra de carga
		JProgressBar loBarra = new JProgressBar(0,100);
		loBarra.setName(PFC_Constantes.PROGRESO_BARRA);
		loBarra.setStringPainted(true);
		// The bar starts hidden with a range of 0 to 100. It has no field and is identified only
		// by its name.
		loBarra.setVisible(false);
		moPanelEstado.add(loBarra);
		
		// The menu bar sits in NORTH and the status panel in SOUTH of the content pane's
		// BorderLayout. The panel chosen from the menu is added without a constraint and lands in
		// CENTER.
		getContentPane().add(moPanelEstado, BorderLayout.SOUTH);
		//Hacer visible la ventana
		setVisible(true);
		
		//Conseguir que la ventana principal se ponga en la posicion centrada en la pantalla del usuario.
		setLocationRelativeTo(null);
		
		// Window listeners run before the default close operation, so the database is closed and
		// Jxta stopped before the process ends. The explicit System.exit(0) ends it from here.
		addWindowListener(new WindowAdapter()
		{ 
			public void windowClosing(WindowEvent e)
			{ 
				moLog.info("Se cierra la aplicacion!");
				
				// cerrar la conexon a base datos
				if(moGestionBD != null)
					moGestionBD.cerrarConexion();
				
				//Se realizan las acciones necesarias para salir de Jxta
				pararComunicaciones();
				
				//Se sale de la aplicacion sin recuperar errores, solo cuando se cierra la ventana
				System.exit(0);
			} 
		});
	}
	
	/**Metodo encargado de generar el menu de la ventana principal*/ 
	private void generarMenu ()
	{
		JMenuBar loMenubar = null;
		JMenu loOpConexion = null;
		JMenu loOpFichero = null;
		JMenu loOpSistema = null;

		JMenuItem loOpListar = new JMenuItem(PFC_Constantes.MENU_FICHEROS_LISTAR);
		loOpListar.setMnemonic('L');
		loOpListar.setAccelerator(KeyStroke.getKeyStroke("control L"));

		JMenuItem loOpNuevo = new JMenuItem(PFC_Constantes.MENU_FICHEROS_NUEVO);
		loOpNuevo.setMnemonic('N');
		loOpNuevo.setAccelerator(KeyStroke.getKeyStroke("control N"));

		JMenuItem loOpGestionar = new JMenuItem(PFC_Constantes.MENU_CONEXION_GESTION);
		loOpGestionar.setMnemonic('M');
		loOpGestionar.setAccelerator(KeyStroke.getKeyStroke("control M"));

		JMenuItem loOpConfig = new JMenuItem(PFC_Constantes.MENU_SISTEMA_CONFIGURAR);
		loOpConfig.setMnemonic('C');
		loOpConfig.setAccelerator(KeyStroke.getKeyStroke("control O"));

		JMenuItem loOpSalir = new JMenuItem(PFC_Constantes.MENU_SISTEMA_SALIR);
		loOpSalir.setMnemonic('E');
		loOpSalir.setAccelerator(KeyStroke.getKeyStroke("control E"));

		loMenubar = new JMenuBar();

		loOpConexion = new JMenu(PFC_Constantes.MENU_CONEXION);
		loOpConexion.setMnemonic('C');
		loMenubar.add(loOpConexion);
		loOpConexion.add(loOpGestionar);

		loOpFichero = new JMenu(PFC_Constantes.MENU_FICHEROS);
		loOpFichero.setMnemonic('F');
		loMenubar.add(loOpFichero);
		loOpFichero.add(loOpListar);
		loOpFichero.add(loOpNuevo);

		loOpSistema = new JMenu(PFC_Constantes.MENU_SISTEMA);
		loOpSistema.setMnemonic('S');
		loMenubar.add(loOpSistema);
		loOpSistema.add(loOpConfig);
		loOpSistema.add(loOpSalir);

		//Ahora a las opciones del menu se asigna su listener
		loOpGestionar.addActionListener(new gestionarAction());
		loOpListar.addActionListener(new listarFicherosAction());
		loOpNuevo.addActionListener(new nuevoFicheroAction());
		loOpConfig.addActionListener(new configurarAction());
		loOpSalir.addActionListener(new salirAction());

		getContentPane().add(loMenubar,BorderLayout.NORTH);
	}

	/**Listener que controla las acciones sobre el menu gestionar conexiones*/ 
	class gestionarAction implements ActionListener
	{
		/**
		 * Each selection builds a fresh panel. limpiarPanel removes the previous one using the
		 * name stored in msOpcionMenu, so the strings set here must match the ones tested there.
		 */
		public void actionPerformed(ActionEvent e)
		{
			//Se limpia el panel seleccionado anteriormente
			limpiarPanel();
			moPanelGestion = null;
			
			//Se crea nuevo panel de conexiones
			moPanelGestion = new PFC_PanelConectarConexion(moGestionBD);
			PFC_Constantes.getPrincipalMenu(e).getContentPane().add(moPanelGestion);
			moPanelGestion.updateUI();
			msOpcionMenu = "CONEXIONES";//Cambiamos al panel CONEXIONES
		}
	}

	/* (non-Javadoc)
	 * Listener que controla las acciones sobre el menu listar ficheros
	 */
	class listarFicherosAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			//Se limpia el panel seleccionado anteriormente
			limpiarPanel();
			moPanelListar = null;
			
			//Se crea nuevo panel listar ficheros remotos
			moPanelListar = new PFC_PanelListarFicheros(moGestionBD, false, moPeer);
			PFC_Constantes.getPrincipalMenu(e).getContentPane().add(moPanelListar);
			moPanelListar.updateUI();
			msOpcionMenu = "LISTAR";//Cambiamos al panel LISTAR
		}
	}

	class nuevoFicheroAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			//Se limpia el panel seleccionado anteriormente
			limpiarPanel();
			moPanelNuevo = null;
			
			//Se crea nuevo panel listar ficheros locales
			moPanelNuevo = new PFC_PanelListarFicheros(moGestionBD, true, moPeer);
			PFC_Constantes.getPrincipalMenu(e).getContentPane().add(moPanelNuevo);
			moPanelNuevo.updateUI();
			msOpcionMenu = "NUEVO";//Cambiamos al panel NUEVO
		}
	}

	/* (non-Javadoc)
	 * Listener que controla las acciones sobre el menu configurar
	 */
	class configurarAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			//Se limpia el panel seleccionado anteriormente
			limpiarPanel();
			moPanelConfigurar = null;
			
			//Se crea nuevo panel configurar
			moPanelConfigurar = new PFC_PanelConfigurar(moGestionBD);
			PFC_Constantes.getPrincipalMenu(e).getContentPane().add(moPanelConfigurar);
			moPanelConfigurar.updateUI();
			msOpcionMenu = "CONFIGURAR";//Cambiamos al panel CONFIGURAR
		}
	}

	/* (non-Javadoc)
	 * Listener que controla la acciona sobre el menu salir
	 */
	class salirAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			//Se sale de la aplicacion como al cerrar la ventana: base de datos cerrada y Jxta parado
			if(moGestionBD != null)
				moGestionBD.cerrarConexion();
			// This is the same cleanup as windowClosing.
			pararComunicaciones();
			System.exit(0);
		}
	}

	/**
	 * Graficamente elimina el panel que hubiera seleccionado con anterioridad, se utiliza para
	 * poder realizar otras acciones sobre el menu
	 */
	private void limpiarPanel()
	{
		// Only the panel named by msOpcionMenu is removed. On the first selection msOpcionMenu is
		// empty, so nothing is removed.
		if(msOpcionMenu.equalsIgnoreCase("NUEVO"))
		{
			moLog.debug("Limpiado de Panel - Se quita Panel NUEVO");
			// JFrame.remove forwards to the content pane, where the listeners added the panel.
			remove(moPanelNuevo);
			repaint();
		}
		if(msOpcionMenu.equalsIgnoreCase("LISTAR"))
		{
			moLog.debug("Limpiado de Panel - Se quita Panel LISTAR");
			remove(moPanelListar);
			repaint();
		}
		if(msOpcionMenu.equalsIgnoreCase("CONEXIONES"))
		{
			moLog.debug("Limpiado de Panel - Se quita Panel CONEXIONES");
			remove(moPanelGestion);
		}
		if(msOpcionMenu.equalsIgnoreCase("CONFIGURAR"))
		{
			moLog.debug("Limpiado de Panel - Se quita Panel CONFIGURAR");
			remove(moPanelConfigurar);
		}
	}

	/**********************************PROCESOS A NIVEL PEER******************************************************/
	/**
	 * Devuelve la instancia de PFC_Peer utilizada para las comunicaciones
	 * 
	 * @return Instancia actual de PFC_Peer, o null si no existe
	 */
	public PFC_Peer getComunicaciones() {
		return moPeer;
	}

	/**
	 * Establece la instancia de PFC_Peer que se utilizara para las comunicaciones
	 * 
	 * @param poPeer Instancia nueva de PFC_Peer
	 */
	public void setComunicaciones(PFC_Peer poPeer) {
		this.moPeer = poPeer;
	}

	/**
	 * Este metodo se ejecuta cuando el usuario se desconecta del sistema P2P y se eliminan todos los recursos utilizados
	 */
	public void pararComunicaciones() {
		if(moPeer != null)
		{
			//Parar el servicio de Jxta para salir ordenadamente
			moPeer.pararServicio();
			// moPeer is cleared so that a second call does nothing. Both windowClosing and
			// salirAction call this method.
			moPeer = null;
		}
	}
	
	/**
	 * Este metodo se encarga de actualizar en el panel de estado la informacion del proceso que se esta realizando para
	 * mostrar una informacion detallada del estado del sistema al peer.
	 * 
	 * @param psEstado Texto del estado actual del peer
	 */
	public void cambiarNotificacionEstado(String psEstado) {
		//Situar estado en ventana principal
		System.out.println("HOLAA");
		((JLabel)moPanelEstado.getComponent(0)).setText(psEstado);
	}
}

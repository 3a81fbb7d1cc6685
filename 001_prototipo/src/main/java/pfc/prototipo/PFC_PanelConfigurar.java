package pfc.prototipo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.log4j.Logger;

import pfc.prototipo.bbdd.PFC_BDGestion;

/********************************************************************************************
 * Clase: PFC_PanelConfigurar
 * 
 * Descripcion: Clase que controla el panel que permite al usuario configurar las propiedades
 * de su sistema P2P.
 **********************************************************************************************/
public class PFC_PanelConfigurar extends JPanel {
	/**Logger para trazas**/
	private static final Logger moLog = Logger.getLogger(PFC_PanelConfigurar.class);
	
	/** Componentes visuales modificacion desde panel **/
	private JLabel moEtiquetaDirectorio = null;
	private JTextField moIntroduceDirectorio = null;
	
	private JLabel moEtiquetaSuperPeerIP = null;
	private JTextField moIntroduceSuperPeerIP = null;
	
	private JLabel moEtiquetaSuperPeerPuerto = null;
	private JTextField moIntroduceSuperPeerPuerto = null;
	
	private JButton moBotonGuardar = null;
	
	/**Objeto de acceso a base de datos para  recuperar o insertar configuracion**/
	private PFC_BDGestion moGestionBD = null;
	
	/**
	 * Constructor de la clase
	 * 
	 * @param poGestionBD Acceso a informacion base datos para obtener configuracion de nodo
	 */
	public PFC_PanelConfigurar(PFC_BDGestion poGestionBD) {
		//Se establece el Layout del panel a null para poder colocar los componentes
		super(null);
		
		moGestionBD = poGestionBD;
		
		//Se generan los objetos graficos para introducir nuevos valores de configuracion
		moEtiquetaDirectorio = new JLabel(PFC_Constantes.ETIQUETA_DIRECTORIO);
		moIntroduceDirectorio = new JTextField();
		
		moEtiquetaSuperPeerIP = new JLabel(PFC_Constantes.ETIQUETA_SUPERPEER_IP);
		moIntroduceSuperPeerIP = new JTextField();
		
		moEtiquetaSuperPeerPuerto = new JLabel(PFC_Constantes.ETIQUETA_SUPERPEER_PUERTO);
		moIntroduceSuperPeerPuerto = new JTextField();
		
		moBotonGuardar = new JButton(PFC_Constantes.BOTON_GUARDAR);
		
		//Se recuperan las propiedades actuales del nodo para modificarlas
		moIntroduceDirectorio.setText(PFC_Constantes.DIRECTORIO); 
		
		// The fields start with the values currently held in PFC_Constantes. The save listener
		// compares against those same values, so a field left untouched is not written again.
		moIntroduceSuperPeerIP.setText(PFC_Constantes.SUPERPEER_IP);
		moIntroduceSuperPeerPuerto.setText(PFC_Constantes.SUPERPEER_PUERTO);
		
		//Se situan los objetos dentro del panel
		moEtiquetaDirectorio.setBounds(10, 30, 130, 20);
		// The panel layout is null, so each component needs explicit bounds to be shown. Labels
		// span x 10 to 140 and the fields start at x 140.
		moIntroduceDirectorio.setBounds(140, 30, 500, 20); 
		
		moEtiquetaSuperPeerIP.setBounds(10, 60, 130, 20);
		moIntroduceSuperPeerIP.setBounds(140, 60, 200, 20);
		
		moEtiquetaSuperPeerPuerto.setBounds(10, 90, 130, 20);
		moIntroduceSuperPeerPuerto.setBounds(140, 90, 200, 20);
		
		moBotonGuardar.setBounds(360, 120, 80, 25);
		moBotonGuardar.addActionListener(new PFC_ModificarAccion());
		
		//Se agregan los objetos al panel
		add(moEtiquetaDirectorio);
		add(moIntroduceDirectorio);
		
		add(moEtiquetaSuperPeerIP); 
		add(moIntroduceSuperPeerIP); 
		
		add(moEtiquetaSuperPeerPuerto); 
		add(moIntroduceSuperPeerPuerto); 
		
		add(moBotonGuardar); 
	}


	/* (non-Javadoc)
	 * Listener que controla las acciones sobre el boton guardar configuracion
	 */
	class PFC_ModificarAccion implements ActionListener
	{
		/**
		 * Metodo que captura la accion del boton guardar, se controla que los campos
		 * tengan un valor correcto y se almacenan en la base de datos
		 */
		public void actionPerformed(ActionEvent e)
		{ 
			String lsDirectorio = moIntroduceDirectorio.getText();
			String lsSuperPeerIP = moIntroduceSuperPeerIP.getText();
			String lsSuperPeerPuerto = moIntroduceSuperPeerPuerto.getText();
			
			//Se realizan las verificaciones de que los campos tienen formato correcto
			//Comprobar que se ha introducido directorio
			if(lsDirectorio == null || lsDirectorio.equals(""))
			{
				// The cast holds because this listener is registered only on moBotonGuardar. The
				// dialog is placed relative to the button's parent, which is this panel.
				JOptionPane.showMessageDialog(	((JButton) e.getSource()).getParent(), 
												PFC_Constantes.AVISO_DIRECTORIO_NO_VALIDO );
				moLog.info("Cambio directorio - Falta introducir directorio");
				// Validation runs directory, IP, then port. The first field that fails stops the
				// save before anything is written.
				return;
			}
			
			//Comprobar IP
			if(!PFC_Constantes.validarIP(lsSuperPeerIP))
			{
				JOptionPane.showMessageDialog(	((JButton) e.getSource()).getParent(), 
												PFC_Constantes.AVISO_SUPERPEERIP_NO_VALIDO );
				moLog.info("Cambio SuperPeer IP - Falta introducir IP");
				return;
			}
			
			//Comprobar Puerto
			if(!PFC_Constantes.validarPuerto(lsSuperPeerPuerto))
			{
				JOptionPane.showMessageDialog(	((JButton) e.getSource()).getParent(), 
												PFC_Constantes.AVISO_SUPERPEERPUERTO_NO_VALIDO );
				moLog.info("Cambio SuperPeer Puerto - Falta introducir Puerto");
				return;
			}
			
			//Formato de todos los datos correcto, ahora vemos si se han introducido nuevos valores 
			//y se actualizan en la base de datos.
			//Directorio
			if(!PFC_Constantes.DIRECTORIO.equals(lsDirectorio))
			{
				// The directory is checked on disk before the database is touched, so a failure
				// here leaves the stored configuration unchanged.
				try
				{
					//Verificar que existe directorio y crear la estructura necesaria
					PFC_Constantes.verificaDirectorio(lsDirectorio);
				}
				catch(Exception ex)
				{
					moLog.error("No se ha podido modificar fisicamente el directorio<"+lsDirectorio+">");
					JOptionPane.showMessageDialog(	((JButton) e.getSource()).getParent(), 
													PFC_Constantes.AVISO_DIRECTORIO_NO_CAMBIADO);
					return;
				}
				//Se actualiza el directorio en la base de datos
				try
				{
					// If this fails after verificaDirectorio succeeded, the structure on disk may
					// already exist while the database and PFC_Constantes.DIRECTORIO keep the old
					// value.
					moGestionBD.modificarDirectorio(lsDirectorio);
				}
				catch(Exception ex)
				{
					moLog.error("No se ha podido modificar la configuracion directorio<"+lsDirectorio+">");
					JOptionPane.showMessageDialog(	((JButton) e.getSource()).getParent(), 
													PFC_Constantes.AVISO_DIRECTORIO_NO_CAMBIADO);
					return;
				}
				JOptionPane.showMessageDialog(	((JButton) e.getSource()).getParent(), 
												PFC_Constantes.AVISO_DIRECTORIO_OK_CAMBIADO);
				// The in-memory value changes only after both steps succeed. After a failed save
				// the comparison still sees a difference, so the next press of the button tries
				// again.
				PFC_Constantes.DIRECTORIO = lsDirectorio;
			}
			
			//SuperPeer IP
			if(!PFC_Constantes.SUPERPEER_IP.equals(lsSuperPeerIP))
			{
				// Each section returns on its own failure, and changes stored by earlier sections
				// stay stored. For example, a saved directory followed by a failing IP leaves the
				// port unattempted. If modificarCambio throws after the IP was written, the
				// database holds the new IP while SUPERPEER_IP keeps the old one.
				try
				{
					//Se modifica en la base de datos
					moGestionBD.modificarSuperPeerIP(lsSuperPeerIP);
					//Modificar valor de cambio a 'S'
			 		moGestionBD.modificarCambio("S");
			 		//Modificar cambio en las constantes
			 		PFC_Constantes.CAMBIO_CONFIGURACION = true; 
				}
				catch(Exception ex)
				{
					moLog.error("No se ha podido modificar la configuracion IP del SuperPeer<"+lsSuperPeerIP+">");
					JOptionPane.showMessageDialog(	((JButton) e.getSource()).getParent(), 
													PFC_Constantes.AVISO_SUPERPEERIP_NO_CAMBIADO);
					return;
				}
				JOptionPane.showMessageDialog(	((JButton) e.getSource()).getParent(), 
												PFC_Constantes.AVISO_SUPERPEERIP_OK_CAMBIADO);
				//El peer no tiene actualizada esta configuracion necesita parar el nodo
				PFC_Constantes.SUPERPEER_IP = lsSuperPeerIP;
			}
			
			//SuperPeer Puerto
			if(!PFC_Constantes.SUPERPEER_PUERTO.equals(lsSuperPeerPuerto))
			{
				// This follows the same sequence as the IP. Whenever either super-peer value is
				// stored, the change flag is set to 'S' in the database and CAMBIO_CONFIGURACION
				// is set to true.
				try
				{
					//Se modifica en la base de datos
					moGestionBD.modificarSuperPeerPuerto(lsSuperPeerPuerto);
					//Modificar valor de cambio a 'S'
					moGestionBD.modificarCambio("S");
					//Modificar cambio en las constantes
					PFC_Constantes.CAMBIO_CONFIGURACION = true; 
				}
				catch(Exception ex)
				{
					moLog.error("No se ha podido modificar la configuracion Puerto del SuperPeer<"+lsSuperPeerPuerto+">");
					JOptionPane.showMessageDialog(	((JButton) e.getSource()).getParent(), 
													PFC_Constantes.AVISO_SUPERPEERPUERTO_NO_CAMBIADO);
					return;
				}
				JOptionPane.showMessageDialog(	((JButton) e.getSource()).getParent(), 
												PFC_Constantes.AVISO_SUPERPEERPUERTO_OK_CAMBIADO);
				//El peer no tiene actualizada esta configuracion necesita parar el nodo
				PFC_Constantes.SUPERPEER_PUERTO = lsSuperPeerPuerto;
			}
		}
	}
}

/*
 * Applies document messages received from other peers to the local copy, keeping a database record
 * and a file on disk in step. Each handler takes the message and the database gateway, builds the
 * physical file name from a directory, an owner and a document name, then changes the file and the
 * record. Modifications arrive as a list of node-level changes that are applied to the XML file
 * one by one. Only the logger is shared between calls.
 */
package pfc.prototipo.jxta.peer;

import java.util.Vector;

import org.apache.log4j.Logger;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.PFC_ManejoFicheros;
import pfc.prototipo.bbdd.PFC_BDGestion;
import pfc.prototipo.jxta.PFC_Mensaje;
import pfc.prototipo.xml.PFC_GestorXML;

public class PFC_PeerComun {
	private static final Logger moLog = Logger.getLogger(PFC_PeerComun.class);

	
	
	/**
	 * Handles a removal: the stored row is read first because the file name is built from it, then
	 * the row is removed before the file, so a failing file deletion leaves the file without its
	 * row.
	 */
	public static void gestionarBajaDocumento(PFC_Mensaje poMensaje, PFC_BDGestion poGestionBD) throws Exception {
		moLog.info(new StringBuilder("Se inicia proceso de tratamiento mensaje tipo<").append(poMensaje.getTipoMensaje()).append(">")
										.append(" recibido desde<").append(poMensaje.getPeerOrigen()).append(">").toString());
		
		//Compongo el nombre del fichero final con toda la información necesaria
		Object[] loDatos = poGestionBD.obtenerDocumento(poMensaje.getIdDocumento());
		// Row column 0 fills the directory slot, column 3 the owner slot and column 1 the document
		// name, matching the argument order used by the add handler.
		String lsNomFisico = PFC_Constantes.componeNomDocFisico((String)loDatos[0], (String)loDatos[3], (String)loDatos[1]);
		
		//Elimino tabla 
		poGestionBD.eliminarDocumento(poMensaje.getIdDocumento());
		
		//Elimino Fichero
		PFC_ManejoFicheros.borrarFichero(lsNomFisico);
		
		moLog.info(new StringBuilder("Proceso de tratamiento mensaje tipo<").append(poMensaje.getTipoMensaje()).append(">")
				.append(" recibido desde<").append(poMensaje.getPeerOrigen()).append("> REALIZADO!").toString());
	}
	
	
	/**
	 * Handles an add: the file is written under the shared directory before the row is stored, so
	 * if writing throws, no row is created.
	 */
	public static void gestionarAltaDocumento(PFC_Mensaje poMensaje, PFC_BDGestion poGestionBD) throws Exception {
		moLog.info(new StringBuilder("Se inicia proceso de tratamiento mensaje tipo<").append(poMensaje.getTipoMensaje()).append(">")
										.append(" recibido desde<").append(poMensaje.getPeerOrigen()).append(">").toString());
		
		String lsNombreDocumento = PFC_Constantes.componeNomDocFisico(PFC_Constantes.DIRECTORIO, poMensaje.getPropietario(), poMensaje.getNombreDocumento());
		
		// Crear fichero
		PFC_ManejoFicheros.getByteArrayFile(lsNombreDocumento, poMensaje.getContenido());

		// Dar de alta en base de datos un nuevo documento
		poGestionBD.guardarDocumento(poMensaje.getIdDocumento(), poMensaje.getPropietario(), poMensaje.getNombreDocumento()
															, PFC_Constantes.DIRECTORIO, poMensaje.getFechaDocumento());
	}
	
	public static void gestionarModificacionDocumento(PFC_Mensaje poMensaje, PFC_BDGestion poGestionBD) throws Exception {
		moLog.info(new StringBuilder("Se inicia proceso de tratamiento mensaje tipo<").append(poMensaje.getTipoMensaje()).append(">")
										.append(" recibido desde<").append(poMensaje.getPeerOrigen()).append(">").toString());
		
		// Obtener el documento que se desea actualizar
		Object[] loDatos = poGestionBD.obtenerDocumento(poMensaje.getIdDocumento());
		// Here the owner slot is filled with the sending peer instead of stored column 3, so the
		// file edited is the one under the sender's name.
		String lsNomFisico = PFC_Constantes.componeNomDocFisico((String)loDatos[0], poMensaje.getPeerOrigen(), (String)loDatos[1]);
		grabarCambiosRecibidos(lsNomFisico, poMensaje.getCambio());
		// Reached only after every change was applied without throwing; the sender and the message
		// date are stored with the record.
		poGestionBD.modificarDocumento(poMensaje.getIdDocumento(), poMensaje.getPeerOrigen(), poMensaje.getFechaDocumento());
		moLog.info(new StringBuilder("Proceso de tratamiento mensaje tipo<").append(poMensaje.getTipoMensaje()).append(">")
				.append(" recibido desde<").append(poMensaje.getPeerOrigen()).append("> REALIZADO!").toString());
	}
	
	/**
	 * Expects a non-null Vector whose elements are String[] of node, change type and value; A
	 * creates the node with the value, B deletes it, M replaces its value, any other code is
	 * skipped. Entries are applied in list order to the same file, so later ones see earlier
	 * effects.
	 */
	public static void grabarCambiosRecibidos(String psNomFichero, Vector poCambios) throws Exception {
		String[] lvsCambio;
		moLog.debug(new StringBuilder("Peticion para grabar en documentos cambios.")
						.append(" Numero de cambios detectados<").append((poCambios==null?0:poCambios.size())).append(">").toString());
		
		for(int i=0;i<poCambios.size();i++) {
			lvsCambio = (String[]) poCambios.get(i);
			System.out.println(new StringBuilder("Nodo<").append(lvsCambio[0]).append(">Tipo de cambio<").append(lvsCambio[1]).append(">Valor:\n")
										.append(lvsCambio[2]).toString());
			
			//Tipo cambio:
			// - A -> Alta en documento
			// - B -> Baja en documento
			// - M -> Modificacion en documento
			
			if (lvsCambio[1].equals("A"))
				PFC_GestorXML.crearNodo(lvsCambio[0], psNomFichero, lvsCambio[2]);
			if (lvsCambio[1].equals("B"))
				PFC_GestorXML.eliminarNodo(lvsCambio[0], psNomFichero);
			if (lvsCambio[1].equals("M"))
				PFC_GestorXML.modificarNodo(lvsCambio[0], psNomFichero, lvsCambio[2]);
		}
		moLog.debug(new StringBuilder("Grabado en documento cambios.")
				.append(" Numero de cambios grabados<").append((poCambios==null?0:poCambios.size())).append(">").toString());
	}

}

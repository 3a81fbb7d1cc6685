package pfc.prototipo;

import java.util.Vector;

/**
 * Each document is a Vector row. This class reads index 1 as the owner node ID, 2 as the name, 3
 * as the route and 4 as the date, so each row needs at least 5 elements.
 */
public class PFC_Documentos {

	private Vector moDocumentos = null;
	private Vector moFila = null;
	
	public PFC_Documentos() {
		moDocumentos = new Vector();
	}
	
	/**
	 * Rows are built in this order: addFila, then addElemento for each field, then addRegistro.
	 * Calling addElemento before any addFila throws NullPointerException.
	 */
	public void addFila() {
		moFila = null;
		moFila = new Vector();
	}
	
	public void addElemento(Object poElemento) {
		moFila.add(poElemento);
	}
	
	public void addRegistro() {
		// Stores the row Vector itself. Adding more elements without a new addFila alters the
		// stored row, and a second call stores the same row twice.
		moDocumentos.add(moFila);
	}
	
	//Método para obtener los datos necesarios para la ventana de documentos (nombre, fecha y si soy propietario)
	public Vector getDatosLista() {
		Vector loDatos = null;
		Vector loColumnas = null;
		Vector loTmp = null;
		
		loDatos = new Vector();
		for(int i=0; i<moDocumentos.size(); i++) {
			loColumnas = null;
			loColumnas = new Vector();
			loTmp = (Vector)moDocumentos.elementAt(i);
			// The column order must match the list headers: document, date, owner.
			loColumnas.add(loTmp.elementAt(2));
			loColumnas.add(loTmp.elementAt(4));
			loColumnas.add(esPropietario((String)loTmp.elementAt(1)));
			loDatos.add(loColumnas);
		}
		return loDatos;
	}
	
	//Método para obtener el nombre físico del documento en local
	public String getNombreFisicoDocumento(int piFila) {
		Vector loTmp = (Vector)moDocumentos.elementAt(piFila);
		return PFC_Constantes.componeNomDocFisico((String)loTmp.elementAt(3), (String)loTmp.elementAt(1), (String)loTmp.elementAt(2));
	}
	
	//Método para obtener el nombre del documento
	public String getNombreDocumento(int piFila) {
		Vector loTmp = (Vector)moDocumentos.elementAt(piFila);
		return (String)loTmp.elementAt(2);
	}
	
	//Método para determinar si el nodo es propietario del documento ("S"/"N")
	private String esPropietario(String psIdNodo) {
		String lsSN = "S";
		// Returns "S" only when the owner ID equals NODO_ID. A null owner ID throws
		// NullPointerException.
		if(!psIdNodo.equals(PFC_Constantes.NODO_ID))
			lsSN = "N";
		return lsSN;
	}

	//Método para obtener si soy propietario del documento
	public String getSiPropietario(int piFila) {
		Vector loTmp = (Vector)moDocumentos.elementAt(piFila);
		return esPropietario((String)loTmp.elementAt(1));
	}
	
}

package pfc.prototipo.xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

public class PFC_GestorXML {

	private static final Logger moLog = Logger.getLogger(PFC_GestorXML.class);

	private boolean nodeTypeDiff = true;

	private boolean nodeValueDiff = true;

	/**
	 * Se recibe un String con el contenido del documento XML y se crea un Documento (fichero)
	 * en el disco duro sobre la ruta definida en psRuta.
	 * 
	 * @param psContenido
	 * @param psRuta
	 * @throws Exception
	 */
	public static void crearXML(String psContenido, String psRuta) throws Exception {
		Document loDoc = null;
		Format loFormat = null;
		XMLOutputter loXmlOut = null;
		FileOutputStream loFichero = null;
		try {
			moLog.info("Peticion para crear XMl con la siguiente ruta<" + psRuta + ">");
			// Se forma el arbol DOM a partir del String
			loDoc = obtenerDocument(psContenido);

			// se ocnfigura un formato elegante
			loFormat = Format.getPrettyFormat();
			loXmlOut = new XMLOutputter(loFormat);

			// Opening the stream truncates any existing file at psRuta before the output is
			// written.
			loFichero = new FileOutputStream(psRuta);
			loXmlOut.output(loDoc, loFichero);
			loFichero.flush();
			moLog.info("XMl con la siguiente ruta<" + psRuta + "> CREADO!");
		}
		catch (Exception e) {
			moLog.error("Problemas al generar el XML a partir del String de Contenido:" + e.getMessage());
			// Only the message of the cause is logged. The thrown exception does not carry it.
			throw new Exception("No se ha podido crear el documento XML.");
		}
		finally {
			if (loFichero != null) {
				loFichero.close();
			}
		}
	}

	/**
	 * Se carga un Documento XML de disco y se retorna su contenido como String
	 * 
	 * @param psRuta
	 * @return
	 * @throws Exception
	 */
	public static String cargarXML(String psRuta) throws Exception {
		SAXBuilder loBuilder = null;
		Document loDoc = null;
		XMLOutputter loXmlOut = null;
		String lsContenido = null;
		try {
			moLog.info("Peticion para cargar XMl de la siguiente ruta<" + psRuta + ">");

			// se crea el arbol DOM a partir del XML
			loBuilder = crearBuilder();
			// se carga el fichero y se crea el Document
			loDoc = loBuilder.build(new File(psRuta));

			// se convierte el documento a String para retornarlo.
			loXmlOut = new XMLOutputter(Format.getPrettyFormat());
			// The content is re-serialised in pretty format, so whitespace may differ from the
			// file on disk.
			lsContenido = loXmlOut.outputString(loDoc);
			moLog.info("XMl de la siguiente ruta<" + psRuta + "> CARGADO");
		}
		catch (Exception e) {
			moLog.error("Problemas al cargar XML de la ruta<" + psRuta + ":" + e.getMessage());
			throw new Exception("No se ha podido cargar el documento XML.");
		}
		return lsContenido;
	}

	/**
	 * Recibe el contenido de un XML como String y retorna un objeto Document (jdom - java)
	 * 
	 * @param psContenido
	 * @return
	 * @throws Exception
	 */
	private static Document obtenerDocument(String psContenido) throws Exception {
		SAXBuilder loBuilder = null;
		StringReader loContenido = null;
		InputSource loEntrada = null;
		try {
			moLog.info("Peticion para crear crea un Document");
			// se crea el arbol DOM a partir del XML en forma de String
			loBuilder = new SAXBuilder();
			// no se resuelven entidades externas del contenido recibido
			loBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			loBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			loContenido = new StringReader(psContenido);
			loEntrada = new InputSource(loContenido);
			// The builder is created per call, so this setting only affects this single build.
			loBuilder.setFastReconfigure(true);

			moLog.info("Peticion de crear un Document REALIZADA!");
			return loBuilder.build(loEntrada);
		}
		catch (Exception e) {
			moLog.error("Problemas al crear un Document:" + e.getMessage());
			throw new Exception("Problemas al crear un Document");
		}
	}

	/**
	 * Crea un SAXBuilder que no resuelve entidades externas
	 * 
	 * @return
	 */
	private static SAXBuilder crearBuilder() {
		SAXBuilder loBuilder = new SAXBuilder();
		loBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		loBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return loBuilder;
	}

	/**
	 * Elimina el nodo psNodo del xml psFichero
	 * 
	 * @param psNodo
	 * @param psFichero
	 */
	public static void eliminarNodo(String psNodo, String psFichero) throws Exception {
		SAXBuilder loBuilder = null;
		Document loDoc = null;
		Element loNodo = null;
		String lsNodoaBorrar = null;
		try {
			moLog.info("Petición para eliminar el nodo<" + psNodo + "> del documento<" + psFichero + ">");

			// Se carga el documento
			loBuilder = crearBuilder();
			loDoc = loBuilder.build(new File(psFichero));
			moLog.debug("Contenido del fichero<" + psFichero + "> cargada!");

			// se usa Xpath para obtener el nodo a borrar
			loNodo = (Element) XPath.selectSingleNode(loDoc, psNodo);
			moLog.debug("Nodo<" + psNodo + "> = <" + loNodo + ">");

			// si es el nodo raiz no lo se permite
			if (loNodo.isRootElement()) {
				moLog.info("Se quiere eleminiar nodo Raiz. No se permite");
				throw new Exception("Se quiere eleminiar nodo Raiz. No se permite");
			}

			// se obtiene en nombre del nodo a borrar
			lsNodoaBorrar = loNodo.getName();
			// The removal that follows picks, among the parent's children with this name, the one
			// at the path's bracket index. The index counts only same-named siblings, not all
			// children.
			moLog.debug("Se elimina nodo<" + lsNodoaBorrar + ">");

			// se borra el nodo y todo su contenido -> hijos.
			loNodo.getParentElement().getChildren(lsNodoaBorrar).remove(getPosicion(psNodo));

			// se actualiza el fichero
			volcarFichero(loDoc, psFichero);
			moLog.info("Petición para eliminar el nodo<" + psNodo + "> del documento<" + psFichero + "> REALIZADA");
		}
		catch (Exception e) {			
			moLog.error("Problemas al borrar el nodo<" + psNodo + "> del fichero<" + psFichero + ">:" + e);			
			throw new Exception("No se ha podido borrar el nodo<" + psNodo + ">");
		}
	}

	/**
	 * 
	 * Retorna la posicion que ocupa el nodo, la cual esta definida en el path al nodo
	 * 
	 * @param psNodo
	 * @return
	 */
	private static int getPosicion(String psNodo) {
		int liPosicion = 0;
		int liInicio = psNodo.lastIndexOf("[");
		int liFin = psNodo.lastIndexOf("]");

		// The last "[n]" in the path is 1-based in XPath and is turned into a 0-based list index,
		// so "/a/b[3]" gives 2. The path must contain "[" and "]" around a number, or this line
		// throws.
		liPosicion = new Integer(psNodo.substring(liInicio+1, liFin)).intValue() - 1;
		return liPosicion;
	}

	/**
	 * Crea el nodo definido en el Path, psNodo
	 * 
	 * @param psNodo
	 * @param psFichero
	 * @param psContenido
	 */
	public static void crearNodo(String psNodo, String psFichero, String psContenido) throws Exception {
		SAXBuilder loBuilder = null;
		Document loDoc = null;
		Document loDocMod = null;
		Element loNodo = null;
		String lsPathPadre = null;
		Element loNodoPadre = null;
		try {
			moLog.info("Petición para crear el nodo<" + psNodo + "> en el documento<" + psFichero + ">" + "Contenido:\n"
					+ psContenido);

			// Se carga el documento
			loBuilder = crearBuilder();
			loDoc = loBuilder.build(new File(psFichero));
			moLog.debug("Contenido del fichero<" + psFichero + "> cargada!");

			// se crea el Document con el nuevo contenido
			loDocMod = obtenerDocument(psContenido);

			// se obtiene el Nodo del nuevo documento y se le quita el nodo raiz para
			// dejarlo suelto.
			loNodo = loDocMod.detachRootElement();

			// Se busca el padre donde se tiene que colgar el nuevo nodo.
			lsPathPadre = getPadre(psNodo);
			// The new node is appended at the end of the parent's content. Any index in psNodo is
			// not used to place it.
			loNodoPadre = (Element) XPath.selectSingleNode(loDoc, lsPathPadre);

			// se añade el nodo con todos su contenido
			loNodoPadre.addContent(loNodo);

			// se actualiza el fichero
			volcarFichero(loDoc, psFichero);
			moLog.info("Petición para crear el nodo<" + psNodo + "> del documento<" + psFichero + "> REALIZADA");
		}
		catch (Exception e) {
			moLog.error("Problemas al crear el nodo<" + psNodo + "> del fichero<" + psFichero + ">:" + e.getMessage());
			throw new Exception("No se ha podido crear el nodo<" + psNodo + ">");
		}
	}

	/**
	 * Reemplaza el nodo psNodo el contenido recibido en psContenido
	 * 
	 * @param psNodo
	 * @param psFichero
	 * @param psContenido
	 */
	public static void modificarNodo(String psNodo, String psFichero, String psContenido) throws Exception {
		SAXBuilder loBuilder = null;
		Document loDoc = null;
		Document loDocMod = null;
		Element loNodo = null;
		Element loNodoNuevo = null;
		try {
			moLog.info("Petición para modificar el nodo<" + psNodo + "> del documento<" + psFichero + ">");

			// Se carga el documento
			loBuilder = crearBuilder();
			loDoc = loBuilder.build(new File(psFichero));
			moLog.debug("Contenido del fichero<" + psFichero + "> cargada!");

			// se obtiene el nodo a modificar
			loNodo = (Element) XPath.selectSingleNode(loDoc, psNodo);

			// se crea el documento y se le quita el nodo raiz para dejarlo suelto
			loDocMod = obtenerDocument(psContenido);

			loNodoNuevo = loDocMod.detachRootElement();

			// Se elimina el contenido del nodo a modificar
			loNodo.removeContent();
			// setText replaces all content. Only the new node's direct text is kept, and its child
			// elements are appended afterwards.
			loNodo.setText(loNodoNuevo.getText());

			// recuperar atributos, crear nuevos y reemplazar
			List<Attribute> loAtributos = loNodo.getAttributes();
			int liNum = loAtributos.size();

			// borrar los actuales atributos
			for (int i = 0; i < liNum; i++) {
				// The attribute list is live and shrinks on each removal. The size is captured
				// before the loop, and index 0 is always taken.
				loNodo.removeAttribute(loAtributos.get(0));
			}

			// añadir nuevos atributos al nodo a modificar
			for (Attribute loAtr : (List<Attribute>) loNodoNuevo.getAttributes()) {
				// The copy has no parent, so it can be added here without removing the attribute
				// from loNodoNuevo.
				Attribute loAtributo = (Attribute) loAtr.clone();
				loAtributo.detach();
				loNodo.setAttribute(loAtributo);
			}

			// recuperar los hijos del nodo nuevo y añadirlos al nodo a modificar
			List<Element> loHijos = loNodoNuevo.getChildren();
			for (int i = 0; i < loHijos.size(); i++) {
				// The child is cloned rather than moved, so loHijos, a live list, keeps its size
				// while it is iterated.
				Element loHijo = (Element) loHijos.get(i).clone();
				loHijo.detach();
				loNodo.addContent(loHijo);
			}

			// se actualiza el fichero
			volcarFichero(loDoc, psFichero);
			moLog.info("Petición para eliminar el nodo<" + psNodo + "> del documento<" + psFichero + "> REALIZADA");
		}
		catch (Exception e) {
			moLog.error("Problemas al modificar el nodo<" + psNodo + "> del fichero<" + psFichero + ">:" + e);
			throw new Exception("No se ha podido modificar el nodo<" + psNodo + ">");
		}
	}

	/**
	 * Se vuela a disco el contenido de un documento jdom
	 * 
	 * @param poDoc
	 * @param psFichero
	 */
	private static void volcarFichero(Document poDoc, String psFichero) throws Exception {
		Format loFormat = null;
		XMLOutputter loXmlOut = null;
		FileOutputStream loFichero = null;
		try {

			// se ocnfigura un formato elegante
			loFormat = Format.getPrettyFormat();
			loXmlOut = new XMLOutputter(loFormat);

			// The whole document is rewritten. Opening the stream truncates the existing file
			// first.
			loFichero = new FileOutputStream(psFichero);
			loXmlOut.output(poDoc, loFichero);
			loFichero.flush();
		}
		catch (Exception e) {
			moLog.error("No se puede volvar a disco el contenido de un xml:" + e.getMessage());
			throw new Exception("No se puede volcar a disco el contenido de un xml.");
		}
		finally {
			if (loFichero != null) {
				loFichero.close();
			}
		}
	}

	/**
	 * Sirve para determinar qué cambios se han realizado en un document xml (psFichero) con respecto
	 * al contenido que se le manda (psContenido).
	 * 
	 * @param psFichero
	 * @param psContenido
	 * @return
	 */
	public static Vector detectarDiferencias(String psFichero, String psContenido) throws Exception {
		SAXBuilder loBuilder = null;
		Document loDocMod = null;
		Document loDoc = null;
		Element loRaizDoc = null;
		Element loRaizDocMod = null;
		Vector loModificaciones = null;
		int liNumCambio = 1;

		try {
			moLog.info("Peticion de busqueda de cambios para el fichero<" + psFichero + ">");
			// Each entry is a String[] of path, type ("A", "M" or "B"), content and change number.
			loModificaciones = new Vector();
			loDocMod = obtenerDocument(psContenido);

			// se carga el documento
			loBuilder = crearBuilder();
			loDoc = loBuilder.build(new File(psFichero));

			// se obtiene el nodo Raiz de ambos documentos. El nodo raiz no se puede modificar,
			// si su nombre cambia, se detecta un error.
			loRaizDoc = loDoc.getRootElement();
			loRaizDocMod = loDocMod.getRootElement();

			// When the root names differ, the result is null rather than an empty Vector. Callers
			// must tell the two apart.
			if (!loRaizDoc.getName().equals(loRaizDocMod.getName())) {
				moLog.info("Detectada modificación en el nombre nodo raiz del documento. No se tiene que permitir modificar este elemento");
				loModificaciones = null;
			}
			else {
				// se verifica si han cambiado los atributos del nodo Raiz
				if (detectaCambioAtributos(loRaizDoc.getAttributes(), loRaizDocMod.getAttributes())) {
					moLog.info("Detectada modificación en el nodo raiz del documento por cambio de atributos. La modificación contempla todo el documento");
					// A root attribute change is reported as one "M" of the whole content,
					// numbered "1". The children are not compared.
					loModificaciones.add(new String[] { getPath(loRaizDoc), "M", psContenido, "1" });
				}
				else {
					// se comprueba si la cadena de texto del nodo raiz a cambiado.
					if (!loRaizDoc.getText().trim().equals(loRaizDocMod.getText().trim())) {
						moLog.info("Detectada modificación en el texto nodo raiz del documento. La modificación contempla todo el documento");
						loModificaciones.add(new String[] { getPath(loRaizDoc), "M", psContenido, "1" });
					}
					else {
						// se verifican los hijos.
						verificarHijos(loRaizDoc.getChildren(), loDoc, loRaizDocMod.getChildren(), loDocMod,
								loModificaciones, getPath(loRaizDocMod), liNumCambio);
						moLog.info("Peticion de busqueda de cambios para el fichero<" + psFichero + "> REALIZADA");
					}
				}
			}
		}
		catch (Exception e) {
			moLog.error("No se puede volcar a disco el contenido de un xml:" + e.getMessage());
			throw new Exception("No se han podido detectar los cambios del documento.");
		}
		return loModificaciones;
	}

	/**
	 * Recibe un Element y lo convierte a String
	 * 
	 * @param poElemento
	 * @return
	 */
	private static String getStringElement(Element poElemento) {
		XMLOutputter loXmlOut = null;
		String lsContenido = null;
		try {
			moLog.info("Peticion para cconvertir a String un Element");
			loXmlOut = new XMLOutputter(Format.getPrettyFormat());
			lsContenido = loXmlOut.outputString(poElemento);
			moLog.info("Peticion para convertir a String un Element REALIZADA");
		}
		catch (Exception e) {
			moLog.error("Problemas al convertir un Element a String:" + e.getMessage());
		}
		// Returns null if serialisation fails.
		return lsContenido;
	}

	/**
	 * Método recursivo que determina si hay cambios en los elementos hijos de un elemento del
	 * Documento original y el modificado. Si hay cambios se añaden a poCambios.
	 * 
	 * @param poHijosDoc
	 * @param poDoc
	 * @param poHijosDocCam
	 * @param poDocCam
	 * @param poCambios
	 * @param psPathPadre
	 * @param piNumCambio
	 */
	private static void verificarHijos(List<Element> poHijosDoc, Document poDoc, List<Element> poHijosDocCam,
			Document poDocCam, Vector poCambios, String psPathPadre, int piNumCambio) {
		String lsPath = null;
		Hashtable loTratados = null;
		try {
			moLog.debug("Se inicia verificación de cambio en los hijos. Numero de hijos destino<"
					+ poHijosDocCam.size() + "> numero de hijos origen<" + poHijosDoc.size() + ">");

			// se verifican todos los hijos del Document modificado.
			loTratados = new Hashtable();
			for (Element loHijoDocCam : poHijosDocCam) {
				lsPath = psPathPadre + "/" + loHijoDocCam.getName();
				// Paths are keyed without an index, because one XPath query returns all same-named
				// siblings at once. The same table is shared with the second loop, so that loop
				// only handles names that no longer exist in the modified document.
				if (!loTratados.containsKey(lsPath)) {
					loTratados.put(lsPath, 1);

					// se buscan los elementos hermanos -> mismo path
					List<Element> loHijosCam = XPath.selectNodes(poDocCam, lsPath);
					List<Element> loHijosOrigen = XPath.selectNodes(poDoc, lsPath);

					// se cargan tantos hijos hermanos como este en el documento modificado.
					for (int i = 0; i < loHijosCam.size(); i++) {
						Element loSubHijoDocCam = loHijosCam.get(i);

						// se genera el path al hijo hermano de la iteracion actual.
						String lsPathHijo = lsPath + "[" + (i + 1) + "]";

						// se busca en el Document origen un su hermano a ese path.
						Element loSubHijoDoc = (Element) XPath.selectSingleNode(poDoc, lsPathHijo);
						// No node exists at this index in the origin, so the modified document has
						// more siblings with this name than the origin: an alta.
						if (loSubHijoDoc == null) {
							// se ha dado de alta un nuevo nodo hijo.
							poCambios.add(new String[] { lsPathHijo, "A", getStringElement(loSubHijoDocCam),
									piNumCambio + "" });
							// The counter is an int passed by value. After a recursive call the
							// caller resumes numbering from poCambios.size() + 1, not from this
							// copy.
							piNumCambio++;
						}
						else if (detectaCambioAtributos(loSubHijoDocCam.getAttributes(), loSubHijoDoc.getAttributes())) {
							// se comprueba si ha cambiado algun atributo.
							poCambios.add(new String[] { lsPathHijo, "M", getStringElement(loSubHijoDocCam),
									piNumCambio + "" });
							piNumCambio++;
						}
						else if (!loSubHijoDocCam.getText().trim().equals(loSubHijoDoc.getText().trim())) {
							// se comprueba si ha cambiado el texto.
							poCambios.add(new String[] { lsPathHijo, "M", getStringElement(loSubHijoDocCam),
									piNumCambio + "" });
							piNumCambio++;
						}
						else if (loSubHijoDocCam.getChildren().size() == 0) {

							// The modified node has no children and matches in text and
							// attributes. Every child in the origin is then a baja.
							if (loSubHijoDoc.getChildren().size() != 0) {
								// El nodo en la versión new documento no tiene hijos pero en la versión original sí
								// -> todos los hijos en el original se han eliminado

								// Se localizan todoso los hijos del nodo padre
								List<Element> loHijosTmp = loSubHijoDoc.getChildren();

								Hashtable loControl = new Hashtable();
								for (Element loHijoTmp : loHijosTmp) {
									/* Se obtiene el path del hijo */
									String lsPathTmp = lsPathHijo + "/" + loHijoTmp.getName();
									// Each child name is expanded once, since selectNodes already
									// returns every sibling under that path.
									if (!loControl.containsKey(lsPathTmp)) {
										loControl.put(lsPathTmp, "1");

										List<Element> loHijosPath = XPath.selectNodes(poDoc, lsPathTmp);
										int liNumReg = loHijosPath.size();

										// se da de baja cada hijo con ese path, del ultimo al primero
										for (int a = 0; a < loHijosPath.size(); a++) {
											// Bajas are emitted from the highest index down, for
											// example three children give [3], [2], [1]. Applied
											// in order by eliminarNodo, each removal then leaves
											// the lower indices still pointing at the same nodes.
											String lsPathBaja = lsPathTmp + "[" + liNumReg + "]";
											poCambios.add(new String[] { lsPathBaja, "B", "", piNumCambio + "" });
											piNumCambio++;
											liNumReg--;
										}
									}
								} /*
									 * Fin For por numero de nodos hijos con el mismo padre, dentro de un mismo nodo
									 * padre
									 */
							}
						}
						else {
							// se verifican recursivamente los hijos del nodo
							verificarHijos(loSubHijoDoc.getChildren(), poDoc, loSubHijoDocCam.getChildren(), poDocCam,
									poCambios, lsPathHijo, piNumCambio);
							// se sigue numerando tras los cambios de los hijos
							piNumCambio = poCambios.size() + 1;
						}
					}
					// se buscan los hijos del path y se verifica que existen en el documento nuevo.
					int liElementos = (loHijosOrigen == null) ? 0 : loHijosOrigen.size();
					int liNumBajas = liElementos - loHijosCam.size();
					// This equals liElementos, the origin's last index. For example, 5 in origin
					// and 3 in modified gives two bajas, [5] and [4].
					int liRegistro = loHijosCam.size() + liNumBajas;

					// Caso en que el documento modificado tiene menos elementos que el documento original.
					if (liNumBajas > 0) {
						for (int i = 0; i < liNumBajas; i++) {
							String lsPathHijo = lsPath + "[" + (liRegistro) + "]";
							poCambios.add(new String[] { lsPathHijo, "B", "", piNumCambio + "" });
							piNumCambio++;
							liRegistro--;
						}
					}
				}
			}

			// Se dan de baja los childs del Document origen cuyo path no existe en el Document modificado.
			for (Element loHijoDoc : poHijosDoc) {
				lsPath = psPathPadre + "/" + loHijoDoc.getName();
				if (!loTratados.containsKey(lsPath)) {
					loTratados.put(lsPath, 1);
					List<Element> loHijosOrigen = XPath.selectNodes(poDoc, lsPath);
					// Names that exist only in the origin are all removed, again from the highest
					// index down.
					int liRegistro = loHijosOrigen.size();
					for (int i = 0; i < loHijosOrigen.size(); i++) {

						// se genera el path al hijo hermano de la iteracion actual.
						String lsPathHijo = lsPath + "[" + (liRegistro) + "]";

						poCambios.add(new String[] { lsPathHijo, "B", "", piNumCambio + "" });
						piNumCambio++;
						liRegistro--;
					}
				}
			}

			moLog.debug("Se finaliza verificación de cambio en los hijos");
		}
		catch (Exception e) {
			// Exceptions are logged and not rethrown, so the caller keeps whatever entries were
			// added before the failure.
			moLog.error("Problemas al verificar si ha habido cambios en los hijos:" + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Detecta si ha habido cambios de atributos entre un elemento y otro en cuanto a nombre y valor.
	 * 
	 * @param poAtrDoc
	 * @param poAtrDocMod
	 * @return
	 */
	private static boolean detectaCambioAtributos(List poAtrDoc, List poAtrDocMod) {
		Attribute loAtDoc = null;
		Attribute loAtDocMod = null;
		try {
			moLog.debug("Peticion para detectar cambios en atributos");
			if (poAtrDoc.size() != poAtrDocMod.size()) {
				moLog.debug("Detectados cambio de numero de atributos");
				return true;
			}

			for (int i = 0; i < poAtrDoc.size(); i++) {
				loAtDoc = (Attribute) poAtrDoc.get(i);
				loAtDocMod = (Attribute) poAtrDocMod.get(i);

				// Attributes are compared by position. The same attributes in a different order
				// count as a change.
				if (!loAtDoc.getName().equals(loAtDocMod.getName()) || !loAtDoc.getValue().equals(loAtDocMod.getValue())) {
					moLog.debug("Detectados cambio de nombre o valor de atributos");
					return true;
				}
			}
			moLog.debug("NO se han detectado cambios en atributos");
			return false;
		}
		catch (Exception e) {
			moLog.error("No se puede verificar si hay cambios en los atributos de un nodo:" + e.getMessage());
		}
		// Reached only after an exception, which reports "no change".
		return false;
	}

	/**
	 * Calcula el path al nodo que se le manda por parametros
	 * 
	 * @param poNode
	 * @return
	 * @throws Exception
	 */
	private static String getPath(Element poNode) throws Exception {
		StringBuilder loPath = null;

		loPath = new StringBuilder();

		// Se recurre al padre con el fin de ir forman el nuevo Path al nodo
		do {
			// The path is built without indices, for example root "a" with child "b" gives "/a/b".
			// The do-while always includes the node itself.
			loPath.insert(0, poNode.getName());
			loPath.insert(0, "/");

			poNode = poNode.getParentElement();
		}
		while (poNode != null);

		return loPath.toString();
	}

	private static String getPadre(String psPath) {
		String lsPadre = null;
		// Everything from the last "/" onward is cut, so "/a/b[2]" gives "/a". The path must
		// contain "/".
		lsPadre = psPath.substring(0, psPath.lastIndexOf("/"));
		return lsPadre;
	}
}

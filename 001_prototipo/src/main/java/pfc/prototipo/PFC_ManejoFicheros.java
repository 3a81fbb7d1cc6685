package pfc.prototipo;

import java.awt.TextArea;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.apache.log4j.Logger;

public class PFC_ManejoFicheros {
	private final static Logger moLog = Logger.getLogger(PFC_ManejoFicheros.class);
	
	//Método para cargar un fichero XML
	//Método para cargar un fichero XML que se le pasa con su ruta absoluta de acceso
	//
	//RECIBE
	//  psFichero   -> String con la ruta y nombre donde se encuentra el fichero a cargar
	//
	//DEVUELVE
	//  StringBuffer   -> StringBuffer con el contenido leído en el fichero
	//
	public StringBuffer cargarFichero(String psFichero) {
		BufferedReader loLector = null;
		StringBuffer loLineaTotal = new StringBuffer();
		String lsLinea = null;
		
		//Comienzo la lectura para pasarlo a un string total
		try {
			// FileReader decodes the file with the platform default charset.
			loLector = new BufferedReader(new FileReader(psFichero));
		} catch (FileNotFoundException e) {
			moLog.error("Problemas al cargar fichero<" + psFichero + ">. " + e);
			return loLineaTotal;
		}
		try {
			lsLinea = loLector.readLine();
			while(lsLinea!=null) {            
				loLineaTotal.append(lsLinea);
			    loLineaTotal.append(System.getProperty("line.separator"));  //El System.getProperty("line.separator") establece el retorno de carro 
			    lsLinea =loLector.readLine();
		    }  
		} catch (IOException e) {
			moLog.error("Problemas al leer fichero<" + psFichero + ">. " + e);
		} finally {
			try {
				loLector.close();
			} catch (IOException e) {
				moLog.error("Problemas al cerrar fichero<" + psFichero + ">. " + e);
			}
		}
		return loLineaTotal;
	}
	
	//Método para guardar un fichero en el sistema
	//Método para guardar el contenido de un TextArea en un fichero que se le pasa con su ruta absoluta de acceso
	//
	//RECIBE
	//  psFichero   -> String con la ruta y nombre donde se guarda el fichero
	//  poDatos     -> TextArea con el contenido a guardar
	//
	//DEVUELVE
	//
	public static void guardarFichero(String psFichero, TextArea poDatos) throws Exception {
		PrintWriter loEscribir = null;
		//Indico que se va a guardar un fichero
		try {
			moLog.info("Peticion de guardar un fichero. Nombre del fichero<" + psFichero + ">");
			// PrintWriter creates the file or truncates an existing one.
			loEscribir = new PrintWriter(psFichero);
			loEscribir.print(poDatos.getText());
			loEscribir.close();
		} catch (FileNotFoundException e) {
			moLog.error("Problemas al guardar el fichero<" + psFichero + ">:" + e.getMessage());
			throw new Exception("No se ha podido guardar el documento.");
		}		
	}
	
	//Método para borrar un fichero en el sistema
	//Método para eliminar un fichero que se le pasa con su ruta absoluta de acceso
	//
	//RECIBE
	//  String   -> String con la ruta y nombre del fichero
	//
	//DEVUELVE
	//
	public static void borrarFichero(String psFichero) throws Exception {
		File loFichero = null;
		//Indico que se va a borrar un fichero
		try {
			moLog.info("Peticion de borrar un fichero. Nombre del fichero<" + psFichero + ">");
			loFichero = new File(psFichero);
			// Fails only when the file is still there, so deleting a file that does not exist
			// counts as success. Any failure is rethrown with a generic message.
			if (!loFichero.delete() && loFichero.exists()) {
				throw new Exception("El fichero no se ha borrado");
			}
		} catch (Exception e) {
			moLog.error("Problemas al eliminar el fichero<" + psFichero + ">:" + e.getMessage());
			throw new Exception("No se ha podido eliminar el documento.");
		}
	}
	
	//Método para contrucción de un fichero byte[] a partir de un fichero
	//Método para cargar un fichero que se le pasa con su ruta absoluta de acceso
	//
	//RECIBE
	//  psRuta   -> String con la ruta y nombre donde se encuentra el fichero a cargar
	//
	//DEVUELVE
	//  byte[]   -> byte[] con el contenido leído del fichero
	//
	public static byte[] getFicheroByteArray(String psRuta) throws Exception {
		File loFichero = null;
		InputStream loIn = null;
		byte[] lvbDatos = null;

		int liOffset = 0;
		int liNumRead = 0;
		
		loFichero = new File(psRuta);
		// Opened outside the try, so a missing file throws FileNotFoundException straight to the
		// caller without logging.
		loIn = new FileInputStream(loFichero);
		try {
			// Obtenemos el tamaño del fichero
			long llTam = loFichero.length();
			
			//Controlo el tamaño del fichero
			//El tamaño del fichero debe ser entero, 2147483647 === Integer.MAX_VALUE            
			if (llTam > Integer.MAX_VALUE) {
				moLog.info("Se intenta enviar un fichero que excede el tamanyo permitido. Nombre del fichero<" + psRuta
				        + "> Tamanyo<" + llTam + ">");
				throw new Exception("Se intenta enviar un fichero que excede el tamanyo permitido");
			}
			
			// Se crea el array de bytes
			lvbDatos = new byte[(int)llTam];
		
			// read may return fewer bytes than asked, so the loop continues from liOffset until
			// the array is full or read returns -1 at end of file.
			while (liOffset < lvbDatos.length && (liNumRead = loIn.read(lvbDatos, liOffset, lvbDatos.length - liOffset)) >= 0) {
				liOffset += liNumRead;
			}
			
			// Asegura que la totalidad del fichero esta cargado
			if (liOffset < lvbDatos.length) {
				throw new Exception("No se ha podido convertir el fichero");
			}
		} finally {
			//Cierro el inputStream
			loIn.close();
		}
		return lvbDatos;
	}
	
	//Método para contrucción de un fichero a partir de un fichero byte[]
	//Método para guardar un byte[] en un fichero que se le pasa con su ruta absoluta de acceso
	//
	//RECIBE
	//  psRuta   -> String con la ruta y nombre donde se crea el fichero
	//  pvbDatos   -> byte[] con el contenido a guardar
	//
	//DEVUELVE
	//
	public static void getByteArrayFile(String psRuta, byte[] pvbDatos) throws Exception {
		//Creo el stream de salida
		moLog.info("Peticion para crear un fichero a partir de un byte[] con el nombre<" + psRuta + ">");
		// Creates the file or overwrites an existing one. The stream is closed even if the write
		// fails.
		FileOutputStream loOut = new FileOutputStream(psRuta);
		//Guardo el documento en la ruta indicada
		try {
			loOut.write(pvbDatos);
		} finally {
			loOut.close();
		}
	}
	
}

package pfc.prototipo.bbdd;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import pfc.prototipo.PFC_Constantes;
import pfc.prototipo.PFC_Documentos;

/**
 * Database access for the peer: the CONFIGURACION parameter table, the DOCUMENTOS catalogue and
 * the DOC_CAMBIOS change queue, all over one JDBC connection per instance.
 */
public class PFC_BDGestion {
    
    private static final Logger moLog = Logger.getLogger(PFC_BDGestion.class);
    
    /**
     * Opened by the constructor and closed by cerrarConexion. It is not shared between instances.
     */
    private Connection moConexion = null;
    
    //Ultimo instante usado como identificador de cambio: dos cambios nunca comparten CAM_ID
    private static final AtomicLong moUltimoIdCambio = new AtomicLong();
    
    /**
     * Fails with an Exception if the driver class cannot be loaded or the connection cannot be
     * opened. In that case no usable instance exists.
     */
    public PFC_BDGestion()throws Exception{
        
        //Obtenemos la clase del Driver para poder instanciarlo
        try {
            // Loading the driver class first lets DriverManager find it when getConnection is
            // called below.
            Class.forName(PFC_Constantes.BD_DRIVER);
            moLog.debug("Driver<"+PFC_Constantes.BD_DRIVER+"> de base de datos instanciado!");
        } catch (ClassNotFoundException e) {
            moLog.error("Problemas al instanciar el Driver de Base de datos. Driver<"+PFC_Constantes.BD_DRIVER+">");
            throw new Exception("Problemas al instanciar el Driver de Base de datos. Driver<"+PFC_Constantes.BD_DRIVER+">:"+e.getMessage());
        }
        
        //Generamos la conexion con la base de datos
        try {
            moLog.debug("Se inicia proceso para crear conexion con la base de datos de la aplicación. URL de la base de datos<"+PFC_Constantes.BD_URL+">");
            // Every method of the instance runs on this single connection, until cerrarConexion is
            // called.
            moConexion = DriverManager.getConnection(PFC_Constantes.BD_URL);
            moLog.debug("Conexion con la base de datos de la aplicación realizado de forma correcta!");
        } catch (Throwable e) {
            moLog.error("Problemas al crear la conexion con base de datos. URL BBDD<"+PFC_Constantes.BD_URL+">");
            throw new Exception("Problemas al crear la conexion con base de datos. URL BBDD<"+PFC_Constantes.BD_URL+">:"+e.getMessage());
        }
    }
    
    
    /**
     * Metodo utilizado para realizar la inicializacion por primera vez de los parametros de la aplicacion y crear las tablas que se
     * necesiten inicialmente.
     * 
     * @param psNomPeer Nombre del peer
     * @param psIdPeer ID del peer
     * @param psNomGrupo Nombre del grupo de trabajo actual.
     * @param psIdPipeMulticast ID del pipe multicast del nodo.
     * @param psDirectorio  Directorio con los ficheros a compartir.
     * @param psIpSP IP del SuperPeer
     * @param psPuertoSP Puerto del SuperPeer
     * @param psIdPipeUnicast ID del pipe unicast del nodo
     * @param pbSoySuperPeer boolean que indica si el nodo es super peer
     * @throws Exception
     */
    public void inicializaSistema(String psNomPeer, String psIdPeer, String psNomGrupo, String psIdPipeMulticast, 
            String psDirectorio, String psIpSP, String psPuertoSP, String psIdPipeUnicast, boolean pbSoySuperPeer)throws Exception{
        
        String lsTabla = null;
        Statement loCreate = null;
        PreparedStatement loInsert = null;
        String lsInsert = null;

        
        //Creamos la tabla en si.
        try {
            loCreate = moConexion.createStatement();
            // CREATE TABLE fails if CONFIGURACION already exists, so this method works only on an
            // empty database. Any failure here aborts before any parameter is inserted.
            lsTabla ="CREATE TABLE CONFIGURACION  (CONFIG_PARAMETRO VARCHAR(20) NOT NULL   CONSTRAINT PARAMETRO_PK PRIMARY KEY,  CONFIG_VALOR VARCHAR(300) NOT NULL) ";
            loCreate.execute(lsTabla);
            moLog.debug("Tabla CONFIGURACION creada!");
            loCreate.close();
        } catch (SQLException e) {
                moLog.error("Problemas al crear la tabla de Configuracion:"+e.getMessage());

                //Intento cerrar el statement.
                try{
                    loCreate.close();
                    loCreate = null;
                } catch (SQLException e1) {
                    moLog.error("Problemas al cerrar el Statement:"+e1.getMessage());
                }
            throw new Exception("No se he podido generar la configuracion!");
        }
        
        
        //Insertamos los parametros de configuracion
        try {
            // One prepared statement is reused for every parameter. clearParameters after each
            // insert keeps a value from carrying over to the next row.
            lsInsert = "INSERT INTO CONFIGURACION (CONFIG_PARAMETRO, CONFIG_VALOR) VALUES (?, ?)";
            loInsert = moConexion.prepareStatement(lsInsert);
            loInsert.setString(1, PFC_Constantes.CONFIGURACION_NOMBRE_PEER);
            loInsert.setString(2, psNomPeer);
            moLog.debug("Parametro<"+PFC_Constantes.CONFIGURACION_NOMBRE_PEER+"> creado <"+psNomPeer+">");
            loInsert.executeUpdate();
            loInsert.clearParameters();
            
            loInsert.setString(1, PFC_Constantes.CONFIGURACION_ID_PEER);
            loInsert.setString(2, psIdPeer);
            moLog.debug("Parametro<"+PFC_Constantes.CONFIGURACION_ID_PEER+"> creado <"+psIdPeer+">");
            loInsert.executeUpdate();
            loInsert.clearParameters();
            
            loInsert.setString(1, PFC_Constantes.CONFIGURACION_NOMBRE_GRUPO);
            loInsert.setString(2, psNomGrupo);
            moLog.debug("Parametro<"+PFC_Constantes.CONFIGURACION_NOMBRE_GRUPO+"> creado <"+psNomGrupo+">");
            loInsert.executeUpdate();
            loInsert.clearParameters();
            
            loInsert.setString(1, PFC_Constantes.CONFIGURACION_ID_PIPE_MULTICAST);
            loInsert.setString(2, psIdPipeMulticast);
            moLog.debug("Parametro<"+PFC_Constantes.CONFIGURACION_ID_PIPE_MULTICAST+"> creado <"+psIdPipeMulticast+">");
            loInsert.executeUpdate();
            loInsert.clearParameters();

            loInsert.setString(1, PFC_Constantes.CONFIGURACION_ID_PIPE_UNICAST);
            loInsert.setString(2, psIdPipeUnicast);
            moLog.debug("Parametro<"+PFC_Constantes.CONFIGURACION_ID_PIPE_UNICAST+"> creado <"+psIdPipeUnicast+">");
            loInsert.executeUpdate();
            loInsert.clearParameters();

            loInsert.setString(1, PFC_Constantes.CONFIGURACION_SUPERPEER_IP);
            loInsert.setString(2, psIpSP);
            moLog.debug("Parametro<"+PFC_Constantes.CONFIGURACION_SUPERPEER_IP+"> creado <"+psIpSP+">");
            loInsert.executeUpdate();
            loInsert.clearParameters();

            loInsert.setString(1, PFC_Constantes.CONFIGURACION_SUPERPEER_PUERTO);
            loInsert.setString(2, psPuertoSP);
            moLog.debug("Parametro<"+PFC_Constantes.CONFIGURACION_SUPERPEER_PUERTO+"> creado <"+psPuertoSP+">");
            loInsert.executeUpdate();
            loInsert.clearParameters();

            loInsert.setString(1, PFC_Constantes.CONFIGURACION_DIRECTORIO);
            loInsert.setString(2, psDirectorio);
            moLog.debug("Parametro<"+PFC_Constantes.CONFIGURACION_DIRECTORIO+"> creado <"+psDirectorio+">");
            loInsert.executeUpdate();
            loInsert.clearParameters();
            
            //Insertamos el parametro que indica que no ha habido ningun cambio e la configuracion
            loInsert.setString(1, PFC_Constantes.CONFIGURACION_CAMBIOS);
            // "N" is the value cargaConfiguracion reads as no change in the configuration.
            loInsert.setString(2, "N");
            moLog.debug("Parametro<"+PFC_Constantes.CONFIGURACION_CAMBIOS+"> creado <N>");
            loInsert.executeUpdate();
            loInsert.clearParameters();

            
        } catch (Exception e) {
            moLog.error("Problemas al insertar la configuracion:"+e.getMessage());
            throw new Exception("No se he podido generar la configuracion!");
        }finally{
            // The insert statement is closed whether or not every parameter was written.
            loInsert.close();
            loInsert = null;
        }        
        
        //Creamos la tabla de Documentos y la tabla de cambios
        try{
            // The documents and changes tables are created only after the configuration rows are
            // written. Under the default JDBC auto-commit, a failure here leaves CONFIGURACION
            // already created and filled.
            loCreate = moConexion.createStatement();
            
            //Documentos
            moLog.info("Peticion de crear tabla Documentos para Peer");
            // DOC_FECHA is NOT NULL, so the readers that append the Timestamp to "" never produce
            // the text "null" for this column.
            lsTabla = "CREATE TABLE DOCUMENTOS  (DOC_IDDOCUMENTO VARCHAR(111) NOT NULL, DOC_PROPIETARIO VARCHAR(80) NOT NULL, DOC_NOMBRE VARCHAR(35) NOT NULL, DOC_RUTA VARCHAR(300) NOT NULL, DOC_FECHA TIMESTAMP NOT NULL, PRIMARY KEY(DOC_IDDOCUMENTO)) ";
            loCreate.execute(lsTabla);
            moLog.debug("Tabla DOCUMENTOS creada!");
            
            //Cambios
            moLog.info("Peticion de crear tabla DOC_CAMBIOS");
            // CAM_IDDOC has the same width as DOC_IDDOCUMENTO, so any document id fits in a change
            // row.
            lsTabla = "CREATE TABLE DOC_CAMBIOS  (CAM_ID VARCHAR(63) NOT NULL, CAM_IDDOC VARCHAR(111) NOT NULL, CAM_TIPO VARCHAR(1) NOT NULL, CAM_FECHA TIMESTAMP NOT NULL, CAM_NODO VARCHAR(50), CAM_SUBTIPO VARCHAR(1), CAM_CONTENIDO VARCHAR(1000), CAM_ORDEN INTEGER, PRIMARY KEY(CAM_ID))";
            loCreate.execute(lsTabla);
            moLog.debug("Tabla DOC_CAMBIOS creada!");
            loCreate.close();
            
        } catch (SQLException e) {
                moLog.error("Problemas al crear las tablas de documentos y cambios:"+e.getMessage());

                //Intento cerrar el statement.
                try{
                    loCreate.close();
                    loCreate = null;
                } catch (SQLException e1) {
                    moLog.error("Problemas al cerrar el Statement:"+e1.getMessage());
                }
            throw new Exception("No se he podido generar la configuracion!");
        }
        
    }
    
    
    /**
     * Metodo para cargar la configuracion, si existe, a los parametros globales de la aplicacion
     * @throws Exception
     */
    public void cargaConfiguracion()throws Exception{
        
        PreparedStatement loConsulta = null;
        ResultSet loResultado = null;
        String lsConsulta = null;
        
        try {
            lsConsulta = "SELECT CONFIG_VALOR FROM CONFIGURACION WHERE CONFIG_PARAMETRO = ?";
            // The same statement serves every parameter lookup. Only the bound parameter name
            // changes between queries.
            loConsulta = moConexion.prepareStatement(lsConsulta);
            
            //Obtenemos el nombre del Nodo
            loConsulta.setString(1, PFC_Constantes.CONFIGURACION_NOMBRE_PEER);
            loResultado = loConsulta.executeQuery();
            try {
                // The return of next() is not checked. If the parameter row is missing, reading
                // the column fails and the error is turned into the message of this block.
                loResultado.next();
                PFC_Constantes.NODO_NOMBRE =  loResultado.getString("CONFIG_VALOR");
                moLog.debug("Carga de configuracion. Nombre del nodo cargado<"+PFC_Constantes.NODO_NOMBRE+">");
            } catch (Exception e) {
                moLog.error("Problemas al obtener de configuracion el nombre del Nodo:"+e.getMessage());
                throw new Exception("Problemas al obtener de configuracion el nombre del Nodo");
            }

            //Obtenemos el ID del nodo
            loConsulta.setString(1, PFC_Constantes.CONFIGURACION_ID_PEER);
            loResultado = loConsulta.executeQuery();
            try {
                loResultado.next();
                PFC_Constantes.NODO_ID =  loResultado.getString("CONFIG_VALOR");
                moLog.debug("Carga de configuracion. ID del nodo cargado<"+PFC_Constantes.NODO_ID+">");
            } catch (Exception e) {
                moLog.error("Problemas al obtener de configuracion el identificador del Nodo:"+e.getMessage());
                throw new Exception("Problemas al obtener de configuracion el identificador del Nodo");
            }

            //Obtenemos el nombre del Grupo de trabajo en el que esta dado de alta
            loConsulta.setString(1, PFC_Constantes.CONFIGURACION_NOMBRE_GRUPO);
            loResultado = loConsulta.executeQuery();
            try {
                loResultado.next();
                PFC_Constantes.GRUPO_TRABAJO_NOMBRE =  loResultado.getString("CONFIG_VALOR");
                moLog.debug("Carga de configuracion. Nombre del grupo cargado<"+PFC_Constantes.GRUPO_TRABAJO_NOMBRE+">");
            } catch (Exception e) {
                moLog.error("Problemas al obtener de configuracion el nombre del grupo:"+e.getMessage());
                throw new Exception("Problemas al obtener de configuracion el nombre del Grupo");
            }

            //Obtenemos el ID del Pipe Multicast
            loConsulta.setString(1, PFC_Constantes.CONFIGURACION_ID_PIPE_MULTICAST);
            loResultado = loConsulta.executeQuery();
            try {
                loResultado.next();
                PFC_Constantes.PIPE_MULTICAST_ID =  loResultado.getString("CONFIG_VALOR");
                moLog.debug("Carga de configuracion. ID del Pipe Multicast cargado<"+PFC_Constantes.PIPE_MULTICAST_ID+">");
            } catch (Exception e) {
                moLog.error("Problemas al obtener de configuracion el ID del Pipe Multicast:"+e.getMessage());
                throw new Exception("Problemas al obtener de configuracion el ID del Pipe Multicast");
            }

            //Obtenemos el ID del Pipe Unicast
            loConsulta.setString(1, PFC_Constantes.CONFIGURACION_ID_PIPE_UNICAST);
            loResultado = loConsulta.executeQuery();
            try {
                loResultado.next();
                PFC_Constantes.PIPE_UNICAST_ID =  loResultado.getString("CONFIG_VALOR");
                moLog.debug("Carga de configuracion. ID del Pipe Unicast cargado<"+PFC_Constantes.PIPE_UNICAST_ID+">");
            } catch (Exception e) {
                moLog.error("Problemas al obtener de configuracion el ID del Pipe Unicast:"+e.getMessage());
                throw new Exception("Problemas al obtener de configuracion el ID del Pipe Unicast");
            }

            //obtenemos la IP del SuperPeer
            loConsulta.setString(1, PFC_Constantes.CONFIGURACION_SUPERPEER_IP);
            loResultado = loConsulta.executeQuery();
            try {
                loResultado.next();
                PFC_Constantes.SUPERPEER_IP =  loResultado.getString("CONFIG_VALOR");
                moLog.debug("Carga de configuracion. IP del SuperPeer cargado<"+PFC_Constantes.SUPERPEER_IP+">");
            } catch (Exception e) {
                moLog.error("Problemas al obtener de configuracion la IP del SuperPeer:"+e.getMessage());
                throw new Exception("Problemas al obtener de configuracion la IP del SuperPeer");
            }

            //obtenemos el Puerto del SuperPeer
            loConsulta.setString(1, PFC_Constantes.CONFIGURACION_SUPERPEER_PUERTO);
            loResultado = loConsulta.executeQuery();
            try {
                loResultado.next();
                PFC_Constantes.SUPERPEER_PUERTO =  loResultado.getString("CONFIG_VALOR");
                moLog.debug("Carga de configuracion. Puerto del SuperPeer cargado<"+PFC_Constantes.SUPERPEER_PUERTO+">");
            } catch (Exception e) {
                moLog.error("Problemas al obtener de configuracion la Puerto del SuperPeer:"+e.getMessage());
                throw new Exception("Problemas al obtener de configuracion la Puerto del SuperPeer");
            }

            //obtenemos  el Directorio
            loConsulta.setString(1, PFC_Constantes.CONFIGURACION_DIRECTORIO);
            loResultado = loConsulta.executeQuery();
            try {
                loResultado.next();
                PFC_Constantes.DIRECTORIO =  loResultado.getString("CONFIG_VALOR");
                moLog.debug("Carga de configuracion. Directorio cargado<"+PFC_Constantes.DIRECTORIO+">");
            } catch (Exception e) {
                moLog.error("Problemas al obtener de configuracion el Directorio:"+e.getMessage());
                throw new Exception("Problemas al obtener de configuracion el Directorio");
            }
            
            //obtenemos  si ha habido o no cambios en la configuracion
            loConsulta.setString(1, PFC_Constantes.CONFIGURACION_CAMBIOS);
            loResultado = loConsulta.executeQuery();
            try {
                loResultado.next();
                String lsResultado =  loResultado.getString("CONFIG_VALOR");
                // Only a non-null value different from "N" counts as a change. A NULL value reads
                // as no change.
                PFC_Constantes.CAMBIO_CONFIGURACION =  (lsResultado!=null&&!lsResultado.equals("N")) ? true : false;
                moLog.debug("Carga de configuracion. cambios<"+PFC_Constantes.CAMBIO_CONFIGURACION+">");
            } catch (Exception e) {
                moLog.error("Problemas al obtener de configuracion el parametro cambios:"+e.getMessage());
                throw new Exception("Problemas al obtener de configuracion el parametro cambios");
            }
            
        } catch (Exception e) {
            moLog.error("Problemas al cargar la configuracion:"+e.getMessage());
            throw new Exception("No se he podido cargar la configuracion!");
        } finally{
            // Both objects are closed once for all the queries above. Each executeQuery on the
            // same statement replaced the previous result set.
            loResultado.close();
            loResultado = null;
            loConsulta.close();
            loConsulta = null;
        }
        
    }
    
    
    
    /**
     * Metodo para permitir comprobar si existe una tabla en el sistema.
     * @param psNomTabla Nombre de la tabla a verificar
     * @return boolean con el resultado de la comprobacion.
     */
    public boolean existeTabla(String psNomTabla){
        
       DatabaseMetaData loMetadata = null; 
       String[] lvsTipo = {"TABLE"};
       ResultSet loResultado = null;
       boolean lbSalir = false;
       String lsTabla = null;
       
       try {

            //Obtenemos los objetos necesarios para hacer la busqueda de la existencia de tabla.
            loMetadata = moConexion.getMetaData();
            // Null catalog, schema and name patterns list every table of type TABLE visible to the
            // connection. The loop stops at the first match.
            loResultado = loMetadata.getTables(null, null, null, lvsTipo);

            //Iniciamos el bucle para ubicar la tabla sobre la que queremos determinar si existe en la base de datos.
            while(!lbSalir&&loResultado.next()){
                lsTabla = loResultado.getString("TABLE_NAME");
                // The comparison ignores case because the database may report table names in a
                // different case from the one passed in.
                if(lsTabla !=null && lsTabla.equalsIgnoreCase(psNomTabla)){
                    lbSalir = true;
                    moLog.debug("Tabla<"+psNomTabla+"> SI que existe en base de datos.");
                }
            }
            
            if(!lbSalir){
                moLog.debug("Tabla<"+psNomTabla+"> NO existe en base de datos.");
            }
            
        } catch (SQLException e) {
            moLog.error("Problemas al verificar si existe tabla.", e);
        }finally{
            //Cerramos los objetos abiertos con la base de datos
            try {
                if(loResultado!=null) loResultado.close();
                loResultado = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el resultset:", e);
            }
        }
       
       // The result is also false when the metadata query fails, so an error reads the same as a
       // missing table.
       return lbSalir;
    }
    
    
    /**
     * Metodo utilizado para poder obtener todos los documentos que se tienen en base de datos
     * @return PFC_Documentos donde se cargan todos los Documentos
     */
    public PFC_Documentos obtenerDocumentos(){

        PreparedStatement loConsulta = null;
        ResultSet loResultado = null;
        String lsConsulta = null;
        PFC_Documentos loDocumentos = null;

        try {
            lsConsulta = "SELECT DOC_IDDOCUMENTO, DOC_PROPIETARIO, DOC_NOMBRE, DOC_RUTA, DOC_FECHA FROM DOCUMENTOS ORDER BY DOC_FECHA DESC";
            loConsulta = moConexion.prepareStatement(lsConsulta);
            loResultado = loConsulta.executeQuery();

            loDocumentos = new PFC_Documentos();
            while(loResultado.next()){
               // Each document is built as addFila, five addElemento in the column order of the
               // query, then addRegistro. The sequence has to keep that order.
               loDocumentos.addFila();
               loDocumentos.addElemento(loResultado.getString("DOC_IDDOCUMENTO"));
               loDocumentos.addElemento(loResultado.getString("DOC_PROPIETARIO"));
               loDocumentos.addElemento(loResultado.getString("DOC_NOMBRE"));
               loDocumentos.addElemento(loResultado.getString("DOC_RUTA"));
               loDocumentos.addElemento(loResultado.getTimestamp("DOC_FECHA"));
               loDocumentos.addRegistro();
            }
            
        } catch (Exception e) {
            moLog.error("Problemas al obtener los documentos:"+e.getMessage());
        }finally{
            try {
                if(loResultado!=null) loResultado.close();
                loResultado = null;
                if(loConsulta!=null) loConsulta.close();
                loConsulta = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
        
        // The result is null only when the query fails. With no rows, an empty PFC_Documentos is
        // returned.
        return loDocumentos;
    }
    
    
    /**
     * Metodo para guardar un nuevo documento en el sistema
     * @param psIdDoc String con el id del documento
     * @param psPropietario String con el propietario del documento
     * @param psNombre String con el nombre del documento
     * @param psRuta String con la ruta del documento
     * @param poFecha Date con la fecha de la ultima modificacion
     * @throws Exception
     */
    public void guardarDocumento(String psIdDoc, String psPropietario, String psNombre, String psRuta, Date poFecha)throws Exception{
        
        PreparedStatement loConsulta = null;
        PreparedStatement loInsert = null;
        ResultSet loResultado = null;
        String lsConsulta = null;
        String lsInsert = null;
        
        try {
            
            moLog.debug("Guardar Documento - Peticion nuevo documento. IdDoc<"+psIdDoc+"> Propietario<"+psPropietario+"> Nombre<"+psNombre+"> Ruta<"+psRuta+"> Fecha<"+poFecha+">");
            
            //Antes de crear el documento tenemos que verificar si el se ha dado de alta o no.
            lsConsulta = "SELECT DOC_IDDOCUMENTO FROM DOCUMENTOS WHERE DOC_NOMBRE = ? AND DOC_PROPIETARIO = ?";
            loConsulta = moConexion.prepareStatement(lsConsulta);
            loConsulta.setString(1, psNombre);
            loConsulta.setString(2, psPropietario);
            loResultado = loConsulta.executeQuery();
            
            // Duplicates are detected by name and owner, not by id. A repeated id with a new name
            // still fails on the DOCUMENTOS primary key at executeUpdate.
            if(loResultado.next()){
                moLog.debug("Guardar Documento - Documento con nombre<"+psNombre+"> YA existe en BBDD!");
                // This exception passes through the catch below and reaches the caller unchanged,
                // after the insert has been skipped.
                throw new Exception("Documento<"+psNombre+"> YA existe en base de datos.");
            }
            
            // The column order differs from guardarDocumentoSP. The parameter indexes must follow
            // this list: owner is 2, route 4, date 5.
            lsInsert = "insert into documentos (doc_iddocumento,doc_propietario,doc_nombre,doc_ruta,doc_fecha) values(?, ?, ?, ?, ?)";
            loInsert = moConexion.prepareStatement(lsInsert);
            loInsert.setString(1, psIdDoc);
            loInsert.setString(2, psPropietario);
            loInsert.setString(3, psNombre);
            loInsert.setString(4, psRuta);
            loInsert.setTimestamp(5, new Timestamp(poFecha.getTime()));
            
            loInsert.executeUpdate();
            
            
        } catch (Exception e) {
            moLog.error("Problemas al dar de alta el documento:"+e.getMessage());
            // The original exception is rethrown after logging, so callers can see the
            // duplicate-name message or the SQL error.
            throw e;
        } finally {
            try {
                
                loResultado.close();
                loResultado = null;
                
                loConsulta.close();
                loConsulta = null;
                
                //Si el documento ya existia el insert no se ha llegado a preparar
                if(loInsert!=null){
                    loInsert.close();
                    loInsert = null;
                }
                
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
    }
    
    
    /**
     * Metodo utilizado en la parte de SuperPeer para dar de alta un documento recibido
     * desde los nodos.
     * 
     * @param psIdDoc idDocumento
     * @param psPropietario Propietario del documento
     * @param psNombre Nombre del documento
     * @param poFecha Fecha de la ultima modificacion conocida del documento
     * @param psRuta Ruta del documento
     * @throws Exception
     */
    public void guardarDocumentoSP(String psIdDoc, String psPropietario, String psNombre, Date poFecha, String psRuta)throws Exception{

        PreparedStatement loInsert = null;
        String lsInsert = null;
        
        try {
            
            moLog.debug("Guardar Documento - Peticion nuevo documento en SuperPeer. IdDoc<"+psIdDoc+"> Propietario<"+psPropietario+"> Nombre<"+psNombre+"> Fecha<"+poFecha+"> Ruta<"+psRuta+">");
            
            // Here the date is the fourth column and the route the fifth. The setters below follow
            // this order, not the one in guardarDocumento.
            lsInsert = "insert into documentos (doc_iddocumento,doc_propietario,doc_nombre,doc_fecha, doc_ruta) values(?, ?, ?, ?, ?)";
            loInsert = moConexion.prepareStatement(lsInsert);
            loInsert.setString(1, psIdDoc);
            loInsert.setString(2, psPropietario);
            loInsert.setString(3, psNombre);
            // Only the millisecond value of poFecha is kept. A null date throws
            // NullPointerException, which is logged and rethrown.
            loInsert.setTimestamp(4, new Timestamp(poFecha.getTime()));
            loInsert.setString(5, psRuta);
            
            loInsert.executeUpdate();
            
        } catch (Exception e) {
            moLog.error("Problemas al dar de alta el documento para SuperPeer:"+e.getMessage());
            throw e;
        } finally {
            
            try {
                loInsert.close();
                loInsert = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
    }
    
    
    /**
     * Metodo para modificar la fecha de un documento
     * @param psIdDoc ID del documento a modificar
     * @param psPropietario Propietario del documento
     * @param poFecha Nueva fecha del documento
     * @throws Exception
     */
    public void modificarDocumento(String psIdDoc, String psPropietario, Date poFecha)throws Exception{
        
        PreparedStatement loUpdate = null;
        String lsUpdate = null;
        
        try {
            
            moLog.debug("Modificar Documento - Peticion modificar documento. IdDoc<"+psIdDoc+"> Propietario<"+psPropietario+"> Fecha<"+poFecha+">");
            
            lsUpdate = "update documentos set doc_fecha = ? where doc_iddocumento = ?";
            loUpdate = moConexion.prepareStatement(lsUpdate);
            
            loUpdate.setTimestamp(1, new Timestamp(poFecha.getTime()));
            // The row is chosen by id alone. psPropietario is only written to the log.
            loUpdate.setString(2, psIdDoc);
            
            loUpdate.executeUpdate();
            
        } catch (Exception e) {
            moLog.error("Problemas al modificar el documento:"+e.getMessage());
            throw e;
        } finally {
            try {
                
                loUpdate.close();
                loUpdate = null;
                
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
    }
    
    
    /**
     * Metodo para dar de alta una nueva notificacion en cola de cambios que se produzcan en 
     * la ruta de trabajo.
     * 
     * @param psIdDoc idDocumento
     * @param psTipo Tipo de notificacion A, B, M. alta baja modificiacion
     * @param poFecha Fecha en la que se produce el cambio.
     * @param psNodo Nodo en el que se produce el cambio
     * @param psSubtipo Tipo del nodo sobre el que se produce el cambio.
     * @param psContenido Nuevo contenido del nodo.
     * @param psOrden Orden sobre la que se ha de ordenar la modficacion.
     * @throws Exception
     */
    public void altaNotificacion(String psIdDoc, String psTipo, Date poFecha, String psNodo, String psSubtipo, String psContenido, String psOrden)throws Exception{
        
        PreparedStatement loInsert = null;
        String lsInsert = null;
        // Starts empty so that only modification notifications carry the node prefix.
        String lsNotId = "";
        
        try {
            
            // Only modification notifications get the node as a prefix of CAM_ID. Other types use
            // the bare number, so the id becomes the node text followed by the digits, e.g. node
            // "n1" and value 1001 give "n11001".
            if(psTipo.equals(PFC_Constantes.NOTIFICACION_MODIFICACION)){
                lsNotId = psNodo;
            }

            // Each call yields a value strictly greater than the previous one in this JVM, even
            // when the clock has not advanced or has gone back. For example, if the last value was
            // 1000 and the clock reads 998 or 1000, the result is 1001; if the clock reads 1500,
            // the result is 1500. The update is atomic, so concurrent callers never get the same
            // number.
            lsNotId += moUltimoIdCambio.updateAndGet(l -> Math.max(System.currentTimeMillis(), l + 1));
            
            moLog.debug("Alta nuevo cambio. IdDoc<"+psIdDoc+"> Tipo<"+psTipo+"> NotId<"+lsNotId+"> Fecha<"+poFecha+">" +
                    "Nodo<"+psNodo+"> Subtipo<"+psSubtipo+"> Orden<"+psOrden+">");
            
            lsInsert = "insert into doc_cambios (cam_id, cam_iddoc, cam_tipo, cam_fecha, cam_nodo, cam_subtipo,cam_contenido, cam_orden) values(?, ?, ?, ?, ?, ?, ?, ?)";
            loInsert = moConexion.prepareStatement(lsInsert);
            loInsert.setString(1, lsNotId);
            loInsert.setString(2, psIdDoc);
            loInsert.setString(3, psTipo);
            loInsert.setTimestamp(4, new Timestamp(poFecha.getTime()));
            loInsert.setString(5, psNodo);
            loInsert.setString(6, psSubtipo);
            loInsert.setString(7, psContenido);
            // A null order is stored as 0. A non-numeric order throws NumberFormatException before
            // the insert, and the caller gets it from the rethrow below.
            loInsert.setInt(8, (psOrden!=null) ? new Integer(psOrden).intValue() : 0);


            loInsert.executeUpdate();
            
            
        } catch (Exception e) {
            moLog.error("Problemas al dar de alta una notificacion:"+e);
            throw e;
            
        } finally {
            
            try {
                
                loInsert.close();
                loInsert = null;
                
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
    }
    
    
    
    /**
     * Metodo para eliminar un documento del sistema
     * 
     * @param psIdDoc idDocumento a eliminar
     * @throws Exception
     */
    public void eliminarDocumento(String psIdDoc)throws Exception{
        
        PreparedStatement loDelete = null;
        String lsDelete = null;
        
        try {
            
            moLog.debug("Eliminar Documento - Peticion de eliminar documento. IdDoc<"+psIdDoc+">");
            
            lsDelete = "delete from documentos where doc_iddocumento = ? ";
            loDelete = moConexion.prepareStatement(lsDelete);
            loDelete.setString(1, psIdDoc);
            
            loDelete.executeUpdate();
            
        } catch (Exception e) {
            moLog.error("Problemas al eliminar el documento:"+e.getMessage());
            throw e;
        } finally {
            
            try {
                loDelete.close();
                loDelete = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
    }
    
    
    
    /**
     * Metodo para eliminar los cambios de un documento o todos.
     * 
     * @param psIdDoc idDocumento a eliminar o todos si es null.
     * @throws Exception
     */
    public void eliminarCambios(String psIdDoc)throws Exception{
        
        PreparedStatement loDelete = null;
        String lsDelete = null;
        
        try {
            
            moLog.debug("Eliminar Documento - Peticion de eliminar cambios. IdDoc<"+psIdDoc+">");

            // A null id removes every change row. Any other value removes only the rows of that
            // document.
            if(psIdDoc!=null){
                lsDelete = "delete from doc_cambios where cam_iddoc = ? ";
            }else{
                lsDelete = "delete from doc_cambios";
            }
            
            loDelete = moConexion.prepareStatement(lsDelete);
            // The parameter is bound only for the filtered statement, because the unfiltered one
            // has no placeholder.
            if(psIdDoc!=null){
                loDelete.setString(1, psIdDoc);
            }
            
            loDelete.executeUpdate();
            
        } catch (Exception e) {
            moLog.error("Problemas al eliminar cambios:"+e.getMessage());
            throw e;
        } finally {
            
            try {
                loDelete.close();
                loDelete = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
    }
    
    
    
    /**
     * Metodo utilizado para modificar en base de datos el nuevo directorio.
     * 
     * @param psDirectorio Nuevo directorio del Peer
     * @throws Exception
     */
    public void modificarDirectorio(String psDirectorio)throws Exception{
        
        PreparedStatement loUpdate = null;
        String lsUpdate = null;
        
        try {
            
            moLog.debug("Modificar Configuracion - Nuevo directorio. Directorio<"+psDirectorio+">");
            // Only an existing parameter row is updated. If CONFIG_PARAMETRO is missing, zero rows
            // change and no error is raised.
            lsUpdate = "update configuracion set CONFIG_VALOR = ? where CONFIG_PARAMETRO = ?";
            loUpdate = moConexion.prepareStatement(lsUpdate);
            
            loUpdate.setString(1, psDirectorio);
            loUpdate.setString(2, PFC_Constantes.CONFIGURACION_DIRECTORIO);
            
            loUpdate.executeUpdate();
            
        } catch (Exception e) {
            moLog.error("Problemas al modificar el directorio:"+e.getMessage());
            throw e;
        } finally {
            try {
                
                loUpdate.close();
                loUpdate = null;
                
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
    }
    
    
    
    /**
     * Metodo utilizado para modificar en base de datos la nueva IP del SuperPeer.
     * 
     * @param psSuperPeerIP Nueva IP del SuperPeer
     * @throws Exception
     */
    public void modificarSuperPeerIP(String psSuperPeerIP)throws Exception{
        
        PreparedStatement loUpdate = null;
        String lsUpdate = null;
        
        try {
            
            moLog.debug("Modificar Configuracion - Nueva IP del SuperPeer. IP<"+psSuperPeerIP+">");
            // Same rule as the directory update: a missing parameter row means nothing is written
            // and no exception follows.
            lsUpdate = "update configuracion set CONFIG_VALOR = ? where CONFIG_PARAMETRO = ?";
            loUpdate = moConexion.prepareStatement(lsUpdate);
            
            loUpdate.setString(1, psSuperPeerIP);
            loUpdate.setString(2, PFC_Constantes.CONFIGURACION_SUPERPEER_IP);
            
            loUpdate.executeUpdate();
            
        } catch (Exception e) {
            moLog.error("Problemas al modificar la IP del SuperPeer:"+e.getMessage());
            throw e;
        } finally {
            try {
                
                loUpdate.close();
                loUpdate = null;
                
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
    }
    
    
    /**
     * Metodo utilizado para modificar en base de datos el Puerto del SuperPeer.
     * 
     * @param psSuperPeerPuerto Nuevo Puerto del SuperPeer
     * @throws Exception
     */
    public void modificarSuperPeerPuerto(String psSuperPeerPuerto)throws Exception{
        
        PreparedStatement loUpdate = null;
        String lsUpdate = null;
        
        try {
            
            moLog.debug("Modificar Configuracion - Nuevo Puerto del SuperPeer. Puerto<"+psSuperPeerPuerto+">");
            // Same rule as the directory update: a missing parameter row means nothing is written
            // and no exception follows.
            lsUpdate = "update configuracion set CONFIG_VALOR = ? where CONFIG_PARAMETRO = ?";
            loUpdate = moConexion.prepareStatement(lsUpdate);
            
            loUpdate.setString(1, psSuperPeerPuerto);
            loUpdate.setString(2, PFC_Constantes.CONFIGURACION_SUPERPEER_PUERTO);
            
            loUpdate.executeUpdate();
            
        } catch (Exception e) {
            moLog.error("Problemas al modificar el Puerto del SuperPeer:"+e.getMessage());
            throw e;
        } finally {
            try {
                
                loUpdate.close();
                loUpdate = null;
                
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
    }

    
    /**
     * Metodo utilizado para modificar en base de datos el indicador de cambio en la configuracion.
     * 
     * @param psCambio Nuevo valor del indicador. N = No ha habido ningun cambio.
     * @throws Exception
     */
    public void modificarCambio(String psCambio)throws Exception{
        
        PreparedStatement loUpdate = null;
        String lsUpdate = null;
        
        try {
            
            moLog.debug("Modificar Configuracion - Cambio en la configuracion<"+psCambio+">");
            // Any value other than "N" will be read back by cargaConfiguracion as a change.
            lsUpdate = "update configuracion set CONFIG_VALOR = ? where CONFIG_PARAMETRO = ?";
            loUpdate = moConexion.prepareStatement(lsUpdate);
            
            loUpdate.setString(1, psCambio);
            loUpdate.setString(2, PFC_Constantes.CONFIGURACION_CAMBIOS);
            
            loUpdate.executeUpdate();
            
        } catch (Exception e) {
            moLog.error("Problemas al modificar el parametro cambio:"+e.getMessage());
            throw e;
        } finally {
            try {
                
                loUpdate.close();
                loUpdate = null;
                
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
    }
    
    
    
    /**
     * Metodo utilizado para poder obtener aquellos documentos que no han sido propiedad del nodo actual
     * @param psPropietario String con el identificador del nodo actual.
     * @return Hashtable donde se cargan todos los Documentos que no son del nodo actual
     */
    public Hashtable obtenerMisNoDocumentos(String psPropietario){

        PreparedStatement loConsulta = null;
        ResultSet loResultado = null;
        String lsConsulta = null;
        Hashtable loDocumentos = null;
        String[] lvsDatos = null;
        String lsKey = null;

        try {
            moLog.info("Peticion para obtene documentos que no sean del <"+psPropietario+">");
            
            // Rows with the given owner are excluded. A null owner makes the comparison unknown in
            // SQL, so no row is returned.
            lsConsulta = "SELECT DOC_IDDOCUMENTO, DOC_PROPIETARIO, DOC_NOMBRE, DOC_FECHA FROM DOCUMENTOS WHERE DOC_PROPIETARIO <> ?";
            loConsulta = moConexion.prepareStatement(lsConsulta);
            loConsulta.setString(1, psPropietario);
            loResultado = loConsulta.executeQuery();

            loDocumentos = new Hashtable();
            while(loResultado.next()){
               // Layout per document, keyed by id: [0] owner, [1] name, [2] date as Timestamp
               // text.
               lvsDatos = new String[3];
               lsKey = loResultado.getString("DOC_IDDOCUMENTO");

               lvsDatos[0] = loResultado.getString("DOC_PROPIETARIO");
               lvsDatos[1] = loResultado.getString("DOC_NOMBRE");
               lvsDatos[2] = loResultado.getTimestamp("DOC_FECHA") + "";

               loDocumentos.put(lsKey, lvsDatos);
            }
            moLog.info("Documentos que no sean del <"+psPropietario+">=<"+((loDocumentos!=null) ? loDocumentos.size() : 0)+">");
        } catch (Exception e) {
            moLog.error("Problemas al obtener los documentos NO propiedad del nodo:"+e.getMessage());
        }finally{
            try {
                if(loResultado!=null) loResultado.close();
                loResultado = null;
                if(loConsulta!=null) loConsulta.close();
                loConsulta = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }

        // The result is null on a query failure and an empty Hashtable when nothing matches.
        return loDocumentos;
    }
    
    
    /**
     * Metodo utilizado para obtener los cambios realizados sobre un documento con posterioridad a la fecha indicada.
     * @param psIdDoc IdDocumento sobre el que tiene que buscar los cambios
     * @param psTipo Tipo de los cambios a buscar
     * @param poFecha Fecha a partir de la que se tienen que buscar
     * @return Vector con todas las notificaciones de cambios
     */
    public Vector obtenerCambiosDocumento(String psIdDoc, String psTipo, Date poFecha){
        
        PreparedStatement loConsulta = null;
        ResultSet loResultado = null;
        String lsConsulta = null;
        Vector loCambios = null;
        String[] lvsDatos = null;
        
        try { 
            moLog.info("Peticion para obtener cambios sobre el documento<"+psIdDoc+"> a partir de fecha<"+new Timestamp(poFecha.getTime())+"> y del tipo<"+psTipo+">");
            
            // The comparison is strictly after poFecha, so a change stamped exactly at that
            // instant is not returned. Results come in date order, ties broken by CAM_ORDEN.
            lsConsulta = "SELECT CAM_NODO, CAM_SUBTIPO, CAM_CONTENIDO FROM DOC_CAMBIOS WHERE CAM_IDDOC = ? AND CAM_TIPO = ? AND CAM_FECHA > ? ORDER BY CAM_FECHA, CAM_ORDEN";
            loConsulta = moConexion.prepareStatement(lsConsulta);
            loConsulta.setString(1, psIdDoc);
            loConsulta.setString(2, psTipo);
            loConsulta.setTimestamp(3, new Timestamp(poFecha.getTime()));
            loResultado = loConsulta.executeQuery();

            loCambios = new Vector();
            while(loResultado.next()){
               // Layout per change: [0] node, [1] subtype, [2] content.
               lvsDatos = new String[3];

               lvsDatos[0] = loResultado.getString("CAM_NODO");
               lvsDatos[1] = loResultado.getString("CAM_SUBTIPO");
               lvsDatos[2] = loResultado.getString("CAM_CONTENIDO");

               loCambios.add(lvsDatos);
            }
            moLog.info("Numero de cambios <"+((loCambios!=null) ? loCambios.size() : 0)+"> del Documento<"+psIdDoc+">");
        } catch (Exception e) {
            moLog.error("Problemas al obtener los cambios del documento:"+e);
        }finally{
            try {
                if(loResultado!=null) loResultado.close();
                loResultado = null;
                if(loConsulta!=null) loConsulta.close();
                loConsulta = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
        
        // The result is null on a query failure, and also when poFecha is null, because the log
        // line dereferences it inside the try.
        return loCambios;
    }


    
    /**
     * Metodo utilizado para obtener los cambios realizados en cualquier documento de la estructura
     * que aparezcan en la tabla de cambios.
     * Cada elemento de la hashtable loDocs tiene en el key el ID del doc y en el vector todos 
     * los cambios que se han producido en ese orden.
     * 
     * @return  Hashtable con todas las notificaciones de cambios de todos los documentos
     */
    public Hashtable obtenerCambiosDocs(){

        PreparedStatement loConsulta = null;
        ResultSet loResultado = null;
        String lsConsulta = null;
        Vector loCambios = null;
        Hashtable loDocs = null;
        String[] lvsDatos = null;
        String lsIdDoc = null;
        String lsIdTemp = null;
        boolean lbPrimer = true;
        
        try { 
            moLog.info("Peticion para obtener cambios realizados en cualquier documento");
            
            // Grouping below depends on this ORDER BY starting with CAM_IDDOC. If rows for one
            // document were not contiguous, a later group would overwrite the earlier vector under
            // the same key and those changes would be lost. Within a document, rows come in
            // CAM_FECHA order, ties broken by CAM_ORDEN.
            lsConsulta = "SELECT CAM_IDDOC, CAM_NODO, CAM_SUBTIPO, CAM_CONTENIDO, CAM_FECHA, CAM_ORDEN FROM DOC_CAMBIOS WHERE CAM_TIPO = 'M' ORDER BY CAM_IDDOC, CAM_FECHA, CAM_ORDEN";
            loConsulta = moConexion.prepareStatement(lsConsulta);
            loResultado = loConsulta.executeQuery();

            loDocs = new Hashtable();
            loCambios = new Vector();
            while(loResultado.next()){
               // Layout per change: [0] node, [1] subtype, [2] content, [3] order as text, [4]
               // date as Timestamp text.
               lvsDatos = new String[5];
               lsIdDoc = loResultado.getString("CAM_IDDOC");
               
               // The first row only initialises lsIdTemp, so the comparison below never sees a
               // null previous id.
               if(lbPrimer){
                   lsIdTemp = lsIdDoc;
                   lbPrimer = false;
               }

               lvsDatos[0] = loResultado.getString("CAM_NODO");
               lvsDatos[1] = loResultado.getString("CAM_SUBTIPO");
               lvsDatos[2] = loResultado.getString("CAM_CONTENIDO");
               // getInt returns 0 for a NULL CAM_ORDEN, so a change stored without order reads
               // back as "0".
               lvsDatos[3] = loResultado.getInt("CAM_ORDEN") + "";
               lvsDatos[4] = loResultado.getTimestamp("CAM_FECHA") + "";
               
               //Si hemos cambiado de documento guardamos los cambios del anterior
               if(!lsIdTemp.equals(lsIdDoc)){
                   //Metemos los cambios del documento anterior en <loDocs>
                   loDocs.put(lsIdTemp, loCambios);
                   //Iniciamos los valores temporales para el siguiente documento
                   lsIdTemp = lsIdDoc;
                   loCambios = new Vector();
               }
               loCambios.add(lvsDatos);
            }
            
            //Guardamos los cambios del ultimo documento
            if(!lbPrimer){
                // After the loop lsIdDoc holds the last row's id, which equals lsIdTemp, so the
                // final group goes under its own key. This is skipped when no row was read,
                // leaving an empty Hashtable.
                loDocs.put(lsIdDoc, loCambios);
            }
            
            // The count logged here is the size of the vector in use at the end of the loop.
            moLog.info("Numero de cambios realizados en documentos <"+((loCambios!=null) ? loCambios.size() : 0)+">");
        } catch (Exception e) {
            moLog.error("Problemas al obtener los cambios de los documentos:"+e.getMessage());
        }finally{
            try {
                if(loResultado!=null) loResultado.close();
                loResultado = null;
                if(loConsulta!=null) loConsulta.close();
                loConsulta = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
        
        return loDocs;
    }


    /**
     * Metodo utilizado para obtener las altas producidas en los documentos que estan en la tabla de cambios.
     * 
     * @return  Vector con: IdDoc, Nombre, Ruta, Fecha.
     */
    public Vector obtenerCambiosAlta(){

        PreparedStatement loConsulta = null;
        ResultSet loResultado = null;
        String lsConsulta = null;
        Vector loCambios = null;
        String[] lvsDatos = null;

        try { 
            moLog.info("Peticion para obtener cambios tipo Alta realizados sobre los documentos.");
            
            // The join returns only altas whose document row still exists. A document with several
            // 'A' rows appears once per row.
            lsConsulta = "SELECT DOC.DOC_IDDOCUMENTO, DOC.DOC_NOMBRE, DOC.DOC_RUTA, DOC.DOC_FECHA FROM DOCUMENTOS DOC, DOC_CAMBIOS CAM WHERE CAM.CAM_IDDOC = DOC.DOC_IDDOCUMENTO AND CAM.CAM_TIPO='A'";
            loConsulta = moConexion.prepareStatement(lsConsulta);
            loResultado = loConsulta.executeQuery();

            loCambios = new Vector();
            while(loResultado.next()){
               lvsDatos = new String[4];

               lvsDatos[0] = loResultado.getString("DOC_IDDOCUMENTO");
               lvsDatos[1] = loResultado.getString("DOC_NOMBRE");
               lvsDatos[2] = loResultado.getString("DOC_RUTA");
               lvsDatos[3] = loResultado.getTimestamp("DOC_FECHA") + "";

               loCambios.add(lvsDatos);
            }
            moLog.info("Numero de altas <"+((loCambios!=null) ? loCambios.size() : 0)+">");
        } catch (Exception e) {
            moLog.error("Problemas al obtener cambios tipo Alta en los documentos:"+e.getMessage());
        }finally{
            try {
                if(loResultado!=null) loResultado.close();
                loResultado = null;
                if(loConsulta!=null) loConsulta.close();
                loConsulta = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }

        // Each element is a String[4]: id, name, route, date as Timestamp text. The result is null
        // only on query failure.
        return loCambios;
    }


    /**
     * Metodo utilizado para obtener las bajas producidas en los documentos que estan en la tabla de cambios.
     * 
     * @return  Vector con: IdDoc
     */
    public Vector obtenerCambiosBaja(){

        PreparedStatement loConsulta = null;
        ResultSet loResultado = null;
        String lsConsulta = null;
        Vector loCambios = null;
        String[] lvsDatos = null;

        try { 
            moLog.info("Peticion para obtener cambios tipo Baja realizados sobre los documentos.");
            
            lsConsulta = "SELECT CAM_IDDOC FROM DOC_CAMBIOS WHERE CAM_TIPO='B'";
            loConsulta = moConexion.prepareStatement(lsConsulta);
            loResultado = loConsulta.executeQuery();

            loCambios = new Vector();
            while(loResultado.next()){
               // Each element is a one-element array holding the document id, so callers index it
               // like the other change vectors.
               lvsDatos = new String[1];

               lvsDatos[0] = loResultado.getString("CAM_IDDOC");

               loCambios.add(lvsDatos);
            }
            moLog.info("Numero de bajas <"+((loCambios!=null) ? loCambios.size() : 0)+">");
        } catch (Exception e) {
            moLog.error("Problemas al obtener cambios tipo Baja en los documentos:"+e.getMessage());
        }finally{
            try {
                if(loResultado!=null) loResultado.close();
                loResultado = null;
                if(loConsulta!=null) loConsulta.close();
                loConsulta = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }

        // The result is null on a query failure and an empty Vector when there are no bajas.
        return loCambios;
    }
    

    /**
     * Metodo utilzado para poder obtener el path completo y el nombre exacto de un documento.
     * @param psIdDoc IdDocumento
     * @return null si no existe o se produce algun tipo de error. En otro caso:
     *         DATOS[0] = Ruta en la que se encuentra el documento.
     *         DATOS[1] = Nombre del documento.
     *         DATOS[2] = long con la ultima fecha de modificacion almacenada en base de datos.
     *         DATOS[3] = ID del propietario
     */
    public Object[] obtenerDocumento(String psIdDoc){

        PreparedStatement loConsulta = null;
        ResultSet loResultado = null;
        String lsConsulta = null;
        Object[] lvsDocumento = null;

        try {

            moLog.info("Peticion para obtene el path completo y nombre de un documento con id <"+psIdDoc+">");
            
            lsConsulta = "SELECT DOC_RUTA, DOC_NOMBRE, DOC_FECHA, DOC_PROPIETARIO FROM DOCUMENTOS WHERE DOC_IDDOCUMENTO = ?";
            loConsulta = moConexion.prepareStatement(lsConsulta);
            loConsulta.setString(1, psIdDoc);
            loResultado = loConsulta.executeQuery();

            // If no row matches, the array stays null and the method returns null.
            if(loResultado.next()){
               lvsDocumento = new Object[4];
               lvsDocumento[0] =  loResultado.getString("DOC_RUTA");
               lvsDocumento[1] =  loResultado.getString("DOC_NOMBRE");
               // The date is returned as a boxed long of milliseconds, not as a Timestamp.
               lvsDocumento[2] =  loResultado.getTimestamp("DOC_FECHA").getTime();
               lvsDocumento[3] =  loResultado.getString("DOC_PROPIETARIO");
            }

            moLog.info("Nombre y ruta del documento con id<"+psIdDoc+"> es <"+lvsDocumento[0]+lvsDocumento[1]+"> con fecha<"+lvsDocumento[2]+">");

        } catch (Exception e) {
            moLog.error("Problemas al obtener el path completo de un documento:"+e.getMessage());
        }finally{
            try {
                if(loResultado!=null) loResultado.close();
                loResultado = null;
                if(loConsulta!=null) loConsulta.close();
                loConsulta = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }
        
        return lvsDocumento;
    }
    
    
    /**
     * Metodo utilizado para verificar si existe alguna alta pendiente de enviar al SuperPeer para un documento.
     * 
     * @param psIdDoc idDocumento
     * @return boolean que indica si existe o no
     */
    public boolean existeAltaPendiente(String psIdDoc){
        
        PreparedStatement loConsulta = null;
        ResultSet loResultado = null;
        String lsConsulta = null;
        boolean lbExiste = false;
        
        try {

            moLog.info("Peticion para verificar si existe alta pendiente de envio del documento <"+psIdDoc+">");
            
            lsConsulta = "SELECT CAM_ID FROM DOC_CAMBIOS WHERE CAM_IDDOC = ? AND CAM_TIPO = 'A'";
            loConsulta = moConexion.prepareStatement(lsConsulta);
            loConsulta.setString(1, psIdDoc);
            loResultado = loConsulta.executeQuery();

            // Any single 'A' row for the document is enough to report a pending alta.
            if(loResultado.next()){
                lbExiste = true;
            }else{
                lbExiste = false;
            }

            moLog.info("Resultado de verificar si existe alta pendiente de envio del doc<"+psIdDoc+"> es <"+lbExiste+">");
        } catch (Exception e) {
            moLog.error("Problemas al verificar si existe alta pendiente:"+e.getMessage());
        }finally{
            try {
                if(loResultado!=null) loResultado.close();
                loResultado = null;
                if(loConsulta!=null) loConsulta.close();
                loConsulta = null;
            } catch (SQLException e) {
                moLog.error("Problemas al cerrar el Prepared:"+e.getMessage());
            }
        }

        return lbExiste;
    }


    /**
     * Releases the connection held by this instance. A close error is only logged.
     */
    public void cerrarConexion(){

        try {
            if(moConexion!=null){
                // The field is set to null so a second call does nothing. After that, every other
                // method fails on the null connection.
                moConexion.close();
                moConexion = null;
            }
        } catch (SQLException e) {
            moLog.error("Problemas al cerrar la conexion con la base de datos. URL de la base de datos<"+PFC_Constantes.BD_URL+">");
        }
    }
    
    
}

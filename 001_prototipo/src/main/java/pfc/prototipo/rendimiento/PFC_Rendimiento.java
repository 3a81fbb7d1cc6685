/*
 * Measures wall-clock intervals in milliseconds and logs them with a label: the labelled
 * constructor or ini sets the start time, and tiempo sets the end time and logs the difference.
 */
package pfc.prototipo.rendimiento;

import org.apache.log4j.Logger;

public class PFC_Rendimiento {
	private static final Logger moLog = Logger.getLogger(PFC_Rendimiento.class);
	
	// Estructura para almacenar tiempos
	public String msTexto = null;
	public long mlTiempoIni;
	public long mlTiempoFin;
	
	public PFC_Rendimiento() {
	}
	
	public PFC_Rendimiento(String psTexto) {
    	msTexto 	= psTexto;
    	mlTiempoIni = System.currentTimeMillis();
    }
	
	public void ini(String psTexto) {
    	msTexto 	= psTexto;
    	mlTiempoIni = System.currentTimeMillis();
    }
	
	/**
	 * Can be called repeatedly; each call measures from the last start, so with the no-argument
	 * constructor and no ini the start is zero.
	 */
	public void tiempo() {
		try {
			mlTiempoFin = System.currentTimeMillis();
			moLog.info(new StringBuilder("<Rendimiento> ").append(msTexto).append(" - ").append(getTiempo()).toString());
		} catch (Exception e) {
			moLog.error("Problemas al printar tiempos.", e);
		}
	}
	
	/**
	 * Splits the difference into seconds and zero-padded milliseconds: 1234 ms gives "1,234
	 * segundos <1234 milis>", 5 ms gives "0,005".
	 */
	private String getTiempo() {
		String lsTiempo = "";
		long llDiferencia = mlTiempoFin - mlTiempoIni;
		long llSegundos = llDiferencia / 1000;
		long llResto = llDiferencia % 1000;
		lsTiempo = new StringBuilder(String.valueOf(llSegundos)).append(",").append(String.format("%03d", llResto)).append(" segundos <").append(llDiferencia).append(" milis>").toString();
		return lsTiempo;
	}
	

}

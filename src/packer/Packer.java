import java.io.File;

/** Packs the resource banks /RP1 ... /RP29 and /loco.png from the readable sources in src/main/res. */
public class Packer {
	public static void main(String[] args) throws Exception {
		new File(args[1]).mkdirs();
	}
}

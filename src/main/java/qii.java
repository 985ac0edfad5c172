/*
 * Program entry point: main only constructs QII and returns.
 */
import org.cyvetra.qii.QII;

public class qii {

	public static void main(String[] args) {
		new QII();
	}

}

/*
 * Map entity whose animation index follows an unlock table. Both onLoad and each step choose index
 * 1 when the unlocked entry indexed by moveSpeed is true, else 0. onLoad also reads kind and a
 * state byte from the load data.
 */
import javax.microedition.lcdui.Image;

public final class TriggerEntity extends AnimatedEntity {

    public boolean enabled = false;
    public boolean locked = false;
    public int kind;
    
    public TriggerEntity(Image image, byte[][] frameData, byte[][][] animData, byte[][] moduleData, short[][] offsets){
    	super(image, frameData, animData, moduleData, offsets);
    }
    @Override
    public final void step() {
    	// frame 1 once unlocked
    	if(GameDataLoader.unlocked[this.moveSpeed]) 
    		this.animIndex = 1;
    	else 
    		this.animIndex = 0;    		
    }
    @Override
    public final void onLoad(byte[] data) {
    	if(GameDataLoader.unlocked[this.moveSpeed]) 
    		this.animIndex = 1;
    	else 
    		this.animIndex = 0;
    		
        // Byte 13 is tri-state: 1 sets enabled, 2 sets locked, and any other value leaves both
        // false.
        this.kind = data[12];
        this.enabled = data[13]==1;
        this.locked = data[13]==2;
    }
}

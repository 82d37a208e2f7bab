import ddf.minim.AudioInput;
import ddf.minim.AudioOutput;
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;
import ddf.minim.signals.SawWave;
import ddf.minim.signals.SineWave;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PVector;
import processing.net.Client;

public class superbonus extends PApplet {
	Client c;
	int port = 10002;
	String crap;

	PFont fontA;
	ParticleSystem ps;
	float theta;
	
	Minim minim;
	FFT fft;
	AudioInput in;
	AudioOutput out;
	
	AudioPlayer kaddish;
	
	SineWave sine[];
	SawWave saw[];
	int numSines=16, numSaws=4, numSquares=4;
	/**
	 * nyquist climbs 100 per frame and reaches 20000 after 200 frames (10 s at 20 fps), then stays
	 * at 5000 because nyqctr is cleared.
	 */
	int nyquist = 0; boolean nyqctr = true;

	float flash;
	String input;
	int [] avgsinebin;
	/**
	 * The saw loop reads indices 0 to 15 of this array in groups of 4, so numSines must stay at
	 * least 16.
	 */
	float [] avgsinefloat = new float[numSines]; 
	
	public void setup() {
		size(600, 600);
		background(255);
		frameRate(20);
		smooth();
		
		//networking junk, must connect to java program server
		c = new Client(this, "127.00.0.1", port);
		
		//load sound library
		minim = new Minim(this);
		// use the getLineIn method of the Minim object to get an AudioInput, for then an FFT
		in = minim.getLineIn(Minim.STEREO,1024,44100);
		out = minim.getLineOut(Minim.STEREO);
		
		//background song from file
		kaddish = minim.loadFile("kaddish.mp3",1024);
		kaddish.play();
		kaddish.loop();
		
		// create an FFT object for calculating the spectrum of the incoming audio
		fft = new FFT(in.bufferSize(), 44100);
		fft.window(FFT.HAMMING);
		//create particle system in center
		ps=new ParticleSystem(1,new PVector(width/2,height/2,0));
		
		sine = new SineWave[numSines];
		for (int i = 0; i < numSines; i++)	
		{
			sine[i] = new SineWave(400,0,44100);
			sine[i].portamento(200);
			// floor of random(-2,2) gives a pan of -2, -1, 0 or 1.
			sine[i].setPan(floor(random(-2,2)));
			out.addSignal(sine[i]);
		}
		saw = new SawWave[numSaws];
		for (int i = 0; i < numSaws; i++)	
		{
			saw[i] = new SawWave(400,0,44100);
			saw[i].portamento(200);
			out.addSignal(saw[i]);
		}
	}

	public void draw() {
				//artifact of making nyquist move to make visualizations randomish
				if (nyqctr)
				nyquist+= 100;
				if (nyquist>=20000) {
					nyquist = 5000;
					nyqctr = false;
				}
				
				fft.forward(in.mix);
				background(0);
				stroke(0);
				
				squares(20);
				
				//get avg of volume
				float sum=0;
				for (int i = 0; i < 512; i++)
				{
					// These are signed samples, so the sum is a DC-like mean, not an RMS. For
					// example, a mean sample of 0.004 gives level 0.004*2*1000 = 8.
					sum += (in.left.get(i)*2);
				};
				sum = abs(sum/512);
				float level = sum*1000;
				//flash canvas using my own kind of noise gate
				if (level>8 && flash < 255) flash+=10;
				if (level<7 && flash>10) flash-=8;
				
				fill(flash);
				ellipse(width/2,height/2,600,600);
				fill(0);
				ellipse(width/2,height/2,533,533);	
				// Each step draws at 0.9 of the size until it reaches 10 or less. For example,
				// flash 100 starts at 700, so the first circle is 630.
				circles(flash*7);
				
				//get order * bins to hack spectrum to fit amount of sine waves
				//hack until equation found for which order is best to fit n sine waves
				float [] sineamps;
				sineamps = new float[numSines];
				float [] sawamps;
				sawamps = new float[numSaws];
				float [] squareamps;
				squareamps = new float[numSquares];
				//link sines and saw synthesis to fft magnitudes
				for (int i=0; i<fft.specSize(); i++) { 
					for (int j=0; j < numSines; j++) {
						for (int k=0; k < (fft.specSize()/numSines ); k++) { 
							// A 1024 buffer gives specSize 513, so each sine averages 32 bands
							// starting at j*32.
							sineamps[j] += fft.getBand(j*fft.specSize()/numSines+k);
						}
						sineamps[j] /= fft.specSize()/numSines; 
			        	//create sine synths
						sine[j].setFreq(nyquist*(j+1)/numSines); 
			        	//maintain amp level
			        	sine[j].setAmp(0.08f*sineamps[j]/(max(sineamps)));
					}
					for (int j=0; j < numSaws; j++) {
						for (int k=0; k < 4; k++) {
							// Saws start from the server's values, averaged over groups of 4
							// sines.
							sawamps[j] += avgsinefloat[k+j*4];
						}
						sawamps[j] /= 4; 
					}
					for (int j=0; j < numSaws; j++) {
						for (int k=0; k < (fft.specSize()/numSaws ); k++) {
							sawamps[j] += fft.getBand(j*fft.specSize()/numSaws+k);
						}
						sawamps[j] /= fft.specSize()/numSaws; 
			        	//create saw synths
						saw[j].setFreq((1000+random(-500,10000*flash/255))*(j+1)/numSaws);
			        	//maintain amp level
			        	saw[j].setAmp(0.05f*sawamps[j]/(max(sawamps)));
					
					}
					// Only the lower half of the spectrum is drawn. The x coordinates stay between
					// 33 and 576.
					if (i<(fft.specSize()/2)){
						if (i > 100)
							strokeWeight(1);
						else strokeWeight(2);
						//brightness depending on log
						stroke(fft.getBand(i)*20,150-10*log(i));
						line( 2*i+33, height/2, 2*i+66, height/2 - fft.getBand(i)*10); 
						line( 2*i+33, height/2, 2*i+66, height/2 + fft.getBand(i)*10);
						pushMatrix();
						// Translating by width and then rotating a quarter turn draws the same
						// bars vertically.
						translate(width,0);
						rotate(HALF_PI);
						line( 2*i+33, height/2, 2*i+66, height/2 - fft.getBand(i)*10); 
						line( 2*i+33, height/2, 2*i+66, height/2 + fft.getBand(i)*10);
						popMatrix();
						pushMatrix();
						line( width-2*i-33, height/2, width-2*i-66, height/2 - fft.getBand(i)*10); 
						line( width-2*i-33, height/2, width-2*i-66, height/2 + fft.getBand(i)*10);
						popMatrix();
						pushMatrix();
						translate(width,0);
						rotate(HALF_PI);
						line( width-2*i-33, height/2, width-2*i-66, height/2 - fft.getBand(i)*10); 
						line( width-2*i-33, height/2, width-2*i-66, height/2 + fft.getBand(i)*10);
						popMatrix();
					}
				}
				noStroke();
				//change alpha and flash depending on activity in band 130
				fill(flash,255-200*log(fft.getBand(130)));
				ellipse(width/2,height/2,50,50);	
				theta = radians((float)mouseX/width*60);
				String s = "";
				//must pack data thru spaces to split on java's end
				for (int i=0; i<numSines; i++) {
					s = s + floor(sineamps[i]*100000);
					s = s + " ";
				}
				s = s + "\n";
				c.write(s);
				//read in data from server formatted same way
				if (c.available() > 0) { 	
					input = c.readString(); 
					//only publically change after reading in all data
					if (input.indexOf("\n") >= 0)
					{
						input = input.substring(0, input.indexOf("\n"));	
						//reassign data without fcking anything up
						avgsinebin = PApplet.parseInt(split(input, ' '));
					}
					//convert back to floats for saw synth magnitudes
					if (avgsinebin != null) {
						// The trailing space leaves an empty last token after the split, so it is
						// skipped.
						for (int i = 0; i < avgsinebin.length-1; i++) {
							avgsinefloat[i] = (float)avgsinebin[i]/100000;
						}
					}
				}	
				
				ps.run();
				ps.addParticle(mouseX,mouseY,level);
				
	}
	
	//simple square grid generator
	public void squares(float cell) { 
		for(int i=0;i<(height/cell);i++) {
			for(int j=0;j<(width/cell);j++) {
				rectMode(CENTER);	
				noStroke();
				// At flash 50 a square fills its whole cell.
				rect(i * cell + cell/2, j * cell + cell/2, cell*flash/50, cell*flash/50);
				// The fill is set after the rect, so each colour applies to the next square.
				fill(random(255),random(255),random( 255), 255-flash);	
				noStroke();
			}
		}
	}
	
	//nuke circles getting smaller and smaller visual
	public void circles(float diameter) {
		noStroke();
		//changing this value changes the visualization
		float next = diameter*.9f;
		if (next > 10)
		{
			ellipse(width/2,height/2,next,next);
			fill(random(255),random(255),random( 255), flash);	
			circles(next);
		}
	}

	public void stop() {
		c.stop();
		kaddish.close();
		in.close();
		out.close();
		minim.stop();
		super.stop();
	}

	//particle system that spawns particles and removes dead ones
	class ParticleSystem {
		ArrayList particles;    //empty array list of m particles
		PVector origin;        //origin value
		ParticleSystem(int num,PVector v) {
			particles = new ArrayList();        //pass empty array to particles
			// Copying the origin keeps particles from sharing and moving one vector.
			origin = v.get();                        //set origin
			for(int i=0; i < num; i++) {
				particles.add(new Particle(origin, flash));    //fill array with particles
			}
		}
		public void run() {
			for(int i=particles.size()-1; i >= 0; i--) {          //backwards so won't skip over array removing objs            
				Particle p = (Particle) particles.get(i);
				p.run();
				if(p.dead()) {
					particles.remove(i);        //removes one at a time
				}
			}
		}
		public void addParticle() {
			particles.add(new Particle(origin,flash));
		}
		public void addParticle(float x, float y, float level) {
			particles.add(new Particle(new PVector(x,y),level));
		}
		public void addParticle(Particle p) {
			particles.add(p);
		}
		public boolean dead() {
			if(particles.isEmpty()) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	class Particle {
		PVector loc;        //holds location
		PVector vel;        //holds velocity
		PVector acc;        //holds acceleration
		float r;                //radius of particle
		/**
		 * 100 frames is 5 s at 20 fps.
		 */
		float timer;
		float cflash;
		int tilt;
		Particle(PVector l, float flash) {        //constructor that takes a location vector and a flash value
			acc = new PVector(0,.05f,0);        //set acceleration
			vel = new PVector(random(-1,1),random(-2,0),0);        //set random initial velocity
			loc = l.get();        //set initial location
			cflash = flash;
			r = random(10);
			timer = 100;
		}
		
		public void run() {                //basic run method
			update();
			render();
		}
		public void update() {                //update position with physics
			vel.add(acc);        //adds acc to vel
			loc.add(vel);        //adds vel to loc
			timer -= 1;
		}
		 
		public void render() {                //creates the shape
			rectMode(CENTER);
			stroke(0,0,0,0);
			// Alpha reaches 255 once cflash is above about 12.75.
			fill(random(255),random(255),random( 255), cflash*20+random(20));
			// There is no pushMatrix here, so the rotation compounds onto every later particle in
			// the same frame.
			rotate(radians(tilt)/20);
			tilt += random(2)<1?1:-1;
			rect(loc.x,loc.y, r , r *6);
			rect(loc.x- r /5,loc.y- r , r *5, r );
		}
		
		public boolean dead() {
			if(timer <= 0.0f) {        //if timer meets condition
				return true;        //kill particle
			} else {
				return false;        //keep particle
			}
		}
	}


	static public void main(String args[]) {
		PApplet.main(new String[] { "--bgcolor=#ffffff", "superbonus" });
	}
}

/*
 * Paints icons as filled vector paths: a page outline with a cut top-right corner, then, for the
 * kind chosen at construction, one overlay such as a lock, gear, globe, bars, a diagonal band, a
 * cross or a resize mark. drawIcon scales by 0.1 and saves each Graphics2D transform on a local
 * stack before changing it, popping it afterwards, so the caller gets its transform back. Every
 * fill except the background-coloured patches switches to disabledColor when enabled is false.
 * describe appends a kind name to the superclass text.
 */
package com.solvalio.pdfViewer.icons;

import com.solvalio.pdf.dialogs.PdfUtil;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.LinkedList;

/**
 * Kind constants 0 to 8 pick the overlay; the page itself is drawn for every kind, including
 * values that match no constant.
 */
public class ToolIcon extends AbstractIcon {
	public static final int LOCK = 0;
	public static final int GEAR = 1;
	public static final int INIT_VIEW = 2;
	public static final int WEB_VIEW = 3;
	public static final int HEAD_FOOT = 4;
	public static final int WATERMARK = 5;
	public static final int DEMO_WATERMARK = 6;
	public static final int DELETE = 7;
	public static final int RESIZE = 8;
	
	/**
	 * Stays -1 with the one-argument constructor; -1 matches no constant, so drawIcon paints only
	 * the page and describe adds no kind name.
	 */
	private int kind = -1;
	
	
	// --------------------
	public ToolIcon(int size){
		this.size = size;
	}
	
	// --------------------
	public ToolIcon(int size, int kind){
		// kind is stored unchecked; any value outside 0 to 8 behaves like the -1 default in both
		// describe and drawIcon.
		this.size = size;
		this.kind = kind;
	}
	
	// --------------------
	@Override
	public String describe(){
		String desc = "";
		
		// Cases are not in constant order but cover all nine; a kind with no case leaves desc as
		// initialised, so the result is the superclass text alone.
		switch (kind){
			case LOCK:
				desc = "Lock";
				break;
			case GEAR:
				desc = "Gear";
				break;
			case INIT_VIEW:
				desc = "InitView";
				break;
			case DEMO_WATERMARK:
				desc = "DemoWatermark";
				break;
			case HEAD_FOOT:
				desc = "HeadFoot";
				break;
			case WATERMARK:
				desc = "Watermark";
				break;
			case WEB_VIEW:
				desc = "WebView";
				break;
			case DELETE:
				desc = "Delete";
				break;
			case RESIZE:
				desc = "Resize";
				break;
		}
		
		return super.describe() + desc;
	}
	
	// --------------------
	@Override
	protected void drawIcon(Graphics2D g, boolean enabled){
		
		// The caller's transform goes in first and comes back with the final pop; the WEB_VIEW,
		// DELETE and RESIZE branches push their own and pop them before leaving, so pushes and
		// pops must stay balanced per branch.
		LinkedList<AffineTransform> stack= new LinkedList<AffineTransform>();
		stack.push(g.getTransform());
		g.transform(new AffineTransform(0.1f, 0 ,0 ,0.1f , 0, 0));  // drawing units are 10x the icon units
		
		// document shape
		GeneralPath doc= new GeneralPath();
		doc.moveTo(1280,640);
		doc.lineTo(6510,640);
		doc.curveTo(6862,640,7166,766,7415,1015);
		doc.lineTo(8585,2185);
		doc.curveTo(8834,2434,8960,2738,8960,3090);
		doc.lineTo(8960,9600);
		doc.lineTo(1280,9600);
		doc.lineTo(1280,640);
		doc.closePath();

		// White body is filled first; the gray path below goes over it and its holes let this
		// white show.
		g.setPaint(enabled?Color.WHITE: disabledColor);
		g.fill(doc);
		
		// doc border/fg
		GeneralPath docFg=new GeneralPath();
		docFg.moveTo(1280,640);
		docFg.lineTo(6510,640);
		docFg.curveTo(6862,640,7166,766,7415,1015);
		docFg.lineTo(8585,2185);
		docFg.curveTo(8834,2434,8960,2738,8960,3090);
		docFg.lineTo(8960,9600);
		docFg.lineTo(1280,9600);
		docFg.lineTo(1280,640);
		docFg.closePath();
		// This triangle lies in the frame between the inset's notch and the cut corner, so it
		// shows as a white triangle.
		docFg.moveTo(7040,1600);
		docFg.lineTo(7040,2560);
		docFg.lineTo(8000,2560);
		docFg.lineTo(7040,1600);
		docFg.closePath();
		// inset
		docFg.moveTo(1920,1280);
		docFg.lineTo(1920,8960);
		docFg.lineTo(8320,8960);
		// The inset steps in to x 6400 above y 3200, following the page's cut corner, with
		// 320-unit rounded bends at both inner corners.
		docFg.lineTo(8320,3520);
		docFg.curveTo(8320, 3344, 8176, 3200, 8000, 3200);
		docFg.lineTo(6400,3200);
		docFg.lineTo(6400,1600);
		docFg.curveTo(6400, 1424, 6256, 1280, 6080, 1280);
		docFg.lineTo(1920,1280);
		docFg.closePath();
		
		g.setPaint(enabled?grayColor:disabledColor);
		g.fill(docFg);
		
		// LOCK first fills everything right of x 6720 and below y 5440 with the background colour,
		// or white when PdfUtil.colorsMatch reports it as black, so the lock sits on a cleared
		// corner; the 10240 size reaches past every shape drawn here.
		if (kind==LOCK){
		
			// lock background
			g.setPaint(PdfUtil.colorsMatch(g.getBackground(), Color.BLACK)? Color.white: g.getBackground());
			g.fill(new Rectangle2D.Double(6720, 5440, 10240, 10240));

			// Shackle is a half ring centred on x 8640 with outer radius 1333.33 and inner radius
			// 800; its legs stop at y 7600, leaving a 133.33 gap above the body at 7733.33.
			GeneralPath lockTurn= new GeneralPath();
			lockTurn.moveTo(8640,5871.667f);
			lockTurn.curveTo(9376.25f,5871.667f,9973.333f,6468.75f,9973.333f,7205);
			lockTurn.lineTo(9973.333f,7600);
			lockTurn.lineTo(9440,7600);
			lockTurn.lineTo(9440,7205);
			lockTurn.curveTo(9440,6763.333f,9081.667f,6405,8640,6405);
			lockTurn.curveTo(8198.333f,6405,7840,6763.333f,7840,7205);
			lockTurn.lineTo(7840,7600);
			lockTurn.lineTo(7306.667f,7600);
			lockTurn.lineTo(7306.667f,7205);
			lockTurn.curveTo(7306.667f,6468.75f,7903.75f,5871.667f,8640,5871.667f);
			lockTurn.closePath();

			g.setPaint(enabled?grayColor: disabledColor);
			g.fill(lockTurn);
			
			// Body is a rounded rectangle from x 7040 to 10240 and y 7733.33 to 9600 with 266.67
			// corners; it overhangs the page's right edge at 8960 onto the cleared square.
			GeneralPath lockBody = new GeneralPath();
			lockBody.moveTo(7306.667f,7733.333f);
			lockBody.lineTo(9973.333f,7733.333f);
			lockBody.curveTo(10120.417f, 7733.333f, 10240, 7852.9167f, 10240, 8000);
			lockBody.lineTo(10240,9333.333f);
			lockBody.curveTo(10240, 9480.4167f, 10120.417f, 9600, 9973.333f, 9600);
			lockBody.lineTo(7306.667f,9600);
			lockBody.curveTo(7159.583f, 9600, 7040, 9480.4167f, 7040, 9333.333f);
			lockBody.lineTo(7040,8000);
			lockBody.curveTo(7040, 7852.9167f, 7159.583f, 7733.333f, 7306.667f, 7733.333f);
			lockBody.closePath();
			// keyhole
			lockBody.moveTo(8640,8133.333f);
			lockBody.curveTo(8492.917f,8133.333f,8373.333f,8252.9167f,8373.333f,8400);
			lockBody.curveTo(8373.333f, 8483.75f, 8411.667f, 8558.333f, 8472.083f, 8607.083f);
			lockBody.lineTo(8373.333f,9200);
			lockBody.lineTo(8906.667f,9200);
			lockBody.lineTo(8807.917f,8607.083f);
			lockBody.curveTo(8868.333f, 8558.333f, 8906.667f, 8483.75f, 8906.667f, 8400);
			lockBody.curveTo(8906.667f,8252.9167f,8787.083f,8133.333f,8640,8133.333f);
			lockBody.closePath();

			g.setPaint(enabled?new Color(0xedc87e):disabledColor);
			g.fill(lockBody);		

		}else if (kind==GEAR){
		
			// Teeth and hub share one path; the hub contour runs opposite to the tooth outline, so
			// the non-zero fill leaves a toothed ring.
			GeneralPath g1= new GeneralPath();
			
			// gear wheel outline
			g1.moveTo(6281,4198);
			g1.curveTo(6344, 4246, 6404, 4297, 6461, 4351);
			g1.curveTo(6485, 4374, 6517, 4382, 6549, 4373);
			g1.lineTo(7051,4237);
			g1.curveTo(7129, 4215, 7208, 4245, 7253, 4312);
			g1.curveTo(7326, 4422, 7387, 4529, 7445, 4648);
			g1.curveTo(7480, 4720, 7465, 4803, 7407, 4860);
			g1.lineTo(7034,5222);
			g1.curveTo(7010, 5245, 7001, 5277, 7008, 5309);
			g1.curveTo(7026, 5386, 7039, 5464, 7048, 5543);
			g1.curveTo(7051, 5576, 7070, 5602, 7100, 5616);
			g1.lineTo(7573,5834);
			g1.curveTo(7646, 5868, 7688, 5942, 7679, 6022);
			g1.curveTo(7664, 6153, 7642, 6274, 7610, 6402);
			g1.curveTo(7590, 6480, 7525, 6534, 7445, 6540);
			g1.lineTo(6925,6578);
			g1.curveTo(6892, 6580, 6865, 6598, 6850, 6628);
			g1.curveTo(6814, 6698, 6774, 6766, 6730, 6831);
			g1.curveTo(6712, 6859, 6709, 6892, 6723, 6922);
			g1.lineTo(6945,7392);
			g1.curveTo(6979, 7465, 6964, 7548, 6905, 7604);
			g1.curveTo(6810, 7695, 6714, 7774, 6607, 7851);
			g1.curveTo(6541, 7898, 6457, 7898, 6392, 7851);
			g1.lineTo(5970,7546);
			g1.curveTo(5943, 7526, 5910, 7522, 5880, 7535);
			g1.curveTo(5808, 7566, 5734, 7592, 5659, 7614);
			g1.curveTo(5627, 7623, 5604, 7647, 5596, 7679);
			g1.lineTo(5463,8182);
			g1.curveTo(5442, 8260, 5377, 8313, 5297, 8318);
			g1.curveTo(5165, 8327, 5040, 8326, 4908, 8316);
			g1.curveTo(4828, 8309, 4764, 8255, 4744, 8177);
			g1.lineTo(4617,7672);
			g1.curveTo(4609, 7640, 4586, 7616, 4554, 7606);
			g1.curveTo(4480, 7584, 4408, 7557, 4337, 7525);
			g1.curveTo(4307, 7512, 4274, 7515, 4247, 7534);
			g1.lineTo(3822,7834);
			g1.curveTo(3756, 7881, 3671, 7880, 3607, 7832);
			g1.curveTo(3500, 7753, 3405, 7673, 3310, 7580);
			g1.curveTo(3253, 7524, 3238, 7441, 3273, 7368);
			g1.lineTo(3501,6899);
			g1.curveTo(3515, 6869, 3513, 6837, 3495, 6809);
			g1.curveTo(3453, 6744, 3415, 6678, 3381, 6609);
			g1.curveTo(3366, 6579, 3339, 6561, 3306, 6558);
			g1.lineTo(2786,6515);
			g1.curveTo(2706, 6508, 2642, 6453, 2623, 6375);
			g1.curveTo(2592, 6245, 2571, 6123, 2558, 5990);
			g1.curveTo(2550, 5910, 2592, 5837, 2666, 5805);
			g1.lineTo(3141,5592);
			g1.curveTo(3172, 5578, 3191, 5552, 3195, 5519);
			g1.curveTo(3204, 5442, 3218, 5367, 3236, 5292);
			g1.curveTo(3244, 5260, 3235, 5228, 3211, 5205);
			g1.lineTo(2841,4838);
			g1.curveTo(2784, 4781, 2770, 4698, 2806, 4625);
			g1.curveTo(2865, 4506, 2927, 4399, 3002, 4289);
			g1.curveTo(3048, 4223, 3127, 4194, 3205, 4216);
			g1.lineTo(3706,4359);
			g1.curveTo(3738, 4368, 3769, 4360, 3794, 4337);
			g1.curveTo(3850, 4284, 3909, 4235, 3972, 4189);
			g1.curveTo(3998, 4169, 4012, 4140, 4009, 4107);
			g1.lineTo(3961,3587);
			g1.curveTo(3954, 3507, 3997, 3434, 4070, 3402);
			g1.curveTo(4191, 3348, 4308, 3306, 4436, 3270);
			g1.curveTo(4513, 3249, 4593, 3277, 4638, 3344);
			g1.lineTo(4930,3775);
			g1.curveTo(4949, 3803, 4978, 3817, 5011, 3815);
			g1.curveTo(5089, 3811, 5167, 3811, 5245, 3816);
			g1.curveTo(5278, 3819, 5308, 3804, 5327, 3777);
			g1.lineTo(5625,3348);
			g1.curveTo(5670, 3282, 5750, 3254, 5827, 3277);
			g1.curveTo(5954, 3314, 6070, 3357, 6190, 3411);
			g1.curveTo(6264, 3444, 6306, 3517, 6298, 3597);
			g1.lineTo(6245,4115);
			g1.curveTo(6241, 4148, 6254, 4178, 6281, 4198);
			g1.closePath();
			
			// center hole of gear wheel
			g1.moveTo(5120,4800);
			g1.curveTo(4590,4800,4160,5230,4160,5760);
			g1.curveTo(4160,6290,4590,6720,5120,6720);
			g1.curveTo(5650,6720,6080,6290,6080,5760);
			g1.curveTo(6080,5230,5650,4800,5120,4800);
			g1.closePath();
			
			g.setPaint(enabled?fillColor:disabledColor);
			g.fill(g1);

		}else if (kind==INIT_VIEW){
		
			// Disk of radius 2240 centred at (5120,6080), traced clockwise on screen.
			GeneralPath initView=new GeneralPath();
			initView.moveTo(5120,3840);
			initView.curveTo(6357,3840,7360,4843,7360,6080);
			initView.curveTo(7360,7317,6357,8320,5120,8320);
			initView.curveTo(3883,8320,2880,7317,2880,6080);
			initView.curveTo(2880,4843,3883,3840,5120,3840);
			initView.closePath();
			
			//beginOutline
			initView.moveTo(4320,4480); 
			initView.curveTo(4160,4552,4232,4480,4320,4480);
			initView.lineTo(4160,4640);
			initView.lineTo(4160,5120);
			initView.lineTo(4800,5120);
			initView.lineTo(4800,7040);
			initView.lineTo(4160,7040);
			initView.lineTo(4160,7680);
			initView.lineTo(6080,7680);
			initView.lineTo(6080,7040);
			initView.curveTo(5440,5333,5440,6187,5440,7040);
			initView.lineTo(5440,4480);
			initView.closePath();
		
			g.setPaint(enabled?fillColor:disabledColor);
			g.fill(initView);
		
		}else if (kind==WEB_VIEW){
		
			// globe
			stack.push(g.getTransform());
			// Scales the globe by 0.6 and shifts it, so its 640 to 9600 range lands at x 2432 to
			// 7808 and y 2752 to 8128 before the outer 0.1 scale, e.g. 640·0.6+2048 = 2432.
			g.transform(new AffineTransform(0.6f,0.0f,0.0f,0.6f,2048,2368));
			
			// globe outline
			GeneralPath plycop= new GeneralPath();
			plycop.moveTo(5120,640);
			plycop.curveTo(7594,640,9600,2646,9600,5120);
			plycop.curveTo(9600,7594,7594,9600,5120,9600);
			plycop.curveTo(2646,9600,640,7594,640,5120);
			plycop.curveTo(640,2646,2646,640,5120,640);
			plycop.closePath();

			// globe segments
			plycop.moveTo(6726,1631); 
			plycop.curveTo(6915,1898,7082,2211,7221,2560);
			plycop.lineTo(7982,2560);
			plycop.curveTo(7633,2171,7206,1853,6726,1631);
			plycop.closePath();

			plycop.moveTo(6551, 2560);
			plycop.curveTo(6267, 1925, 5879, 1481, 5440, 1333);
			plycop.lineTo(5440, 2560);
			plycop.lineTo(6551, 2560);
			plycop.closePath();
			
			plycop.moveTo(8446, 3200);
			plycop.lineTo(7433, 3200);
			plycop.curveTo(7567, 3691, 7650, 4231, 7673, 4800);
			plycop.lineTo(8947, 4800);
			plycop.curveTo(8899, 4221, 8722, 3678, 8446, 3200);
			plycop.closePath();
			
			plycop.moveTo(7033, 4800); 
			plycop.curveTo(7009, 4221, 6921, 3678, 6783, 3200);
			plycop.lineTo(5440, 3200);
			plycop.lineTo(5440, 4800);
			plycop.lineTo(7033, 4800);
			plycop.closePath();
			
			plycop.moveTo(8947, 5440);
			plycop.lineTo(7673, 5440);
			plycop.curveTo(7650, 6009, 7567, 6549, 7433, 7040);
			plycop.lineTo(8446, 7040);
			plycop.curveTo(8722, 6562, 8899, 6019, 8947, 5440);
			plycop.closePath();
			
			plycop.moveTo(6783, 7040);
			plycop.curveTo(6921, 6562, 7009, 6019, 7033, 5440);
			plycop.lineTo(5440, 5440);
			plycop.lineTo(5440, 7040);
			plycop.lineTo(6783, 7040);
			plycop.closePath();
			
			plycop.moveTo(7982, 7680);
			plycop.lineTo(7221, 7680);
			plycop.curveTo(7082, 8029, 6915, 8342, 6726, 8609);
			plycop.curveTo(7206, 8387, 7633, 8069, 7982, 7680);
			plycop.closePath();
			
			plycop.moveTo(5440, 8907);
			plycop.curveTo(5879, 8759, 6267, 8315, 6551, 7680);
			plycop.lineTo(5440, 7680);
			plycop.lineTo(5440, 8907);
			plycop.closePath();
			
			
			plycop.moveTo(3514, 8609);
			plycop.curveTo(3325, 8342, 3158, 8029, 3019, 7680);
			plycop.lineTo(2258, 7680);
			plycop.curveTo(2607, 8069, 3034, 8387, 3514, 8609);
			plycop.closePath();
			
			
			plycop.moveTo(3689, 7680);
			plycop.curveTo(3973, 8315, 4361, 8759, 4800, 8907);
			plycop.lineTo(4800, 7680);
			plycop.lineTo(3689, 7680);
			plycop.closePath();
			
			
			plycop.moveTo(1794, 7040);
			plycop.lineTo(2807, 7040);
			plycop.curveTo(2673, 6549, 2590, 6009, 2567, 5440);
			plycop.lineTo(1293, 5440);
			plycop.curveTo(1341, 6019, 1518, 6562, 1794, 7040);
			plycop.closePath();
			
			plycop.moveTo(3207, 5440);
			plycop.curveTo(3231, 6019, 3319, 6562, 3457, 7040);
			plycop.lineTo(4800, 7040);
			plycop.lineTo(4800, 5440);
			plycop.lineTo(3207, 5440);
			plycop.closePath();
			
			plycop.moveTo(1293, 4800);
			plycop.lineTo(2567, 4800);
			plycop.curveTo(2590, 4231, 2673, 3691, 2807, 3200);
			plycop.lineTo(1794, 3200);
			plycop.curveTo(1518, 3678, 1341, 4221, 1293, 4800);
			plycop.closePath();
			
			plycop.moveTo(3457, 3200);
			plycop.curveTo(3319, 3678, 3231, 4221, 3207, 4800);
			plycop.lineTo(4800, 4800);
			plycop.lineTo(4800, 3200);
			plycop.lineTo(3457, 3200);
			plycop.closePath();
			
			plycop.moveTo(2258, 2560);
			plycop.lineTo(3019, 2560);
			plycop.curveTo(3158, 2211, 3325, 1898, 3514, 1631);
			plycop.curveTo(3034, 1853, 2607, 2171, 2258, 2560);
			plycop.closePath();
			
			plycop.moveTo(4800, 1333);
			plycop.curveTo(4361, 1481, 3973, 1925, 3689, 2560);
			plycop.lineTo(4800, 2560);
			plycop.lineTo(4800, 1333);
			plycop.closePath();
			
			g.setPaint(enabled?fillColor:disabledColor);
			g.fill(plycop);	
			
			// reset transform
			g.setTransform(stack.pop());
		}else if (kind==HEAD_FOOT || kind==DEMO_WATERMARK){

			// Footer bar spans x 2560 to 7680 and y 7040 to 8320; the header bar below is shorter,
			// ending at x 5760, and reuses the paint set here.
			GeneralPath headerFooter= new GeneralPath();
			// bar footer
			headerFooter.moveTo(2560,7040);
			headerFooter.lineTo(7680,7040);
			headerFooter.lineTo(7680,8320);
			headerFooter.lineTo(2560,8320);
			headerFooter.closePath();
			
			g.setPaint(enabled?fillColor:disabledColor);
			g.fill(headerFooter);
			
			// bar header
			GeneralPath g4=new GeneralPath();
			g4.moveTo(2560,1920);
			g4.lineTo(5760,1920);
			g4.lineTo(5760,3200);
			g4.lineTo(2560,3200);
			g4.closePath();
			
			g.fill(g4);

			// DEMO_WATERMARK keeps both bars and lays a red stroke shape across them.
			if (kind==DEMO_WATERMARK){
				
				// The path is never closed explicitly; fill closes it, and its last point
				// (3010.12,2703.86) lies within two units of the start (3011,2705).
				GeneralPath g6a= new GeneralPath();
				
				g6a.moveTo(3011,2705);
				g6a.lineTo(3152.4f,2827);
				g6a.curveTo(3359,2638.4f,3924.4f,2161.6f,4359.4f,2416.8f);
				g6a.curveTo(5272.5f,2981.8f,3152.4f,6552.8f,3152.4f,6552.8f);
				g6a.lineTo(3564.7f,6952.6997f);
				g6a.lineTo(5995.7f,4465.6997f);
				g6a.curveTo(5634,5077.1997f,4126.7f,7750.6997f,4938.7f,8366.699f);
				g6a.curveTo(5754.2f,8987.699f,6863.7f,7534.8994f,6863.7f,7534.8994f);
				g6a.lineTo(6722.4004f,7412.8994f);
				g6a.curveTo(6515.0005f,7601.199f,5948.4004f,8076.9995f,5513.4004f,7823.0996f);
				g6a.curveTo(4685.0005f,7310.1997f,6351.1006f,4327.0996f,6668.4004f,3775.0996f);
				g6a.lineTo(6674.1924f,3769.1655f); 
				g6a.lineTo(6672.7f,3767.6436f);
				g6a.curveTo(6672.953f,3767.2305f,6673.231f,3766.7146f,6673.4844f,3766.3015f);
				g6a.lineTo(6672.4224f,3767.3596f);
				g6a.lineTo(6261.1226f,3347.8596f);
				g6a.curveTo(6261.1226f,3347.8596f,4293.1226f,5377.8594f,3869.1226f,5787.8594f);
				g6a.curveTo(4217.1226f,5198.8594f,5750.1226f,2491.8594f,4935.1226f,1871.8594f);
				g6a.curveTo(4791.1226f,1762.8594f,4638.1226f,1717.8594f,4484.1226f,1717.8594f);
				g6a.curveTo(3763.1226f,1717.8594f,3010.1226f,2703.8594f,3010.1226f,2703.8594f);
			
				g.setPaint(enabled?new Color(0xc00000):disabledColor);
				g.fill(g6a);
			}
			
		}else if (kind==WATERMARK){
		
			// Parallelogram whose long sides rise at 45 degrees from (2860,6820) to (6480,3200);
			// the short side (905,905) makes the band about 1280 units thick, since 905·√2 ≈ 1280.
			GeneralPath watermark=new GeneralPath();
			
			watermark.moveTo(2860,6820);
    		watermark.lineTo(6480,3200);
    		watermark.lineTo(7385,4105);
    		watermark.lineTo(3765,7725);
    		watermark.closePath();
    		
    		g.setPaint(enabled?fillColor:disabledColor);
			g.fill(watermark);
			
		}else if (kind==DELETE){
			
    		stack.push(g.getTransform());
    		// Halves the cross and shifts it, so its centre (5120,5120) maps to (5120,5760), the
    		// gear hub's centre, and its 1149 to 9091 extent becomes x 3134.5 to 7105.5 and y
    		// 3774.5 to 7745.5.
    		g.transform(new AffineTransform(0.5f,0.0f,0.0f,0.5f,2560,3200));
			
    		GeneralPath garb=new GeneralPath();
    		
    		// Four arms of slope ±1 meet at (5120,5120); each arm end is a short straight edge
    		// with rounded corners.
    		garb.moveTo(1273,7156);
    		garb.lineTo(3310,5120);
    		garb.lineTo(1273,3084);
    		garb.curveTo(1149, 2959, 1149, 2756, 1273, 2631);
    		garb.lineTo(2631,1273);
    		garb.curveTo(2756, 1149, 2959, 1149, 3084, 1273);
    		garb.lineTo(5120,3310);
    		garb.lineTo(7156,1273);
    		garb.curveTo(7281, 1149, 7484, 1149, 7609, 1273);
    		garb.lineTo(8967,2631);
    		garb.curveTo(9091, 2756, 9091, 2959, 8967, 3084);
    		garb.lineTo(6930,5120);
    		garb.lineTo(8967,7156);
    		garb.curveTo(9091, 7281, 9091, 7484, 8967, 7609);
    		garb.lineTo(7609,8967);
    		garb.curveTo(7484, 9091, 7281, 9091, 7156, 8967);
    		garb.lineTo(5120,6930);
    		garb.lineTo(3084,8967);
    		garb.curveTo(2959, 9091, 2756, 9091, 2631, 8967);
    		garb.lineTo(1273,7609);
    		garb.curveTo(1149, 7484, 1149, 7281, 1273, 7156);
    		garb.closePath();
    		
    		g.setPaint(enabled?new Color(0xe68497):disabledColor);
			g.fill(garb);
    		
			g.setTransform(stack.pop());
			
		}else if (kind==RESIZE){
			
			stack.push(g.getTransform());
    		// Everything in RESIZE moves down 640 units, so the square below occupies x 1280 to
    		// 3840 and y 7040 to 9600, over the page's bottom-left frame.
    		g.transform(new AffineTransform(1.0f,0.0f,0.0f,1.0f,0,640));
    		    		
    		GeneralPath plusPart=new GeneralPath();
    		 	
    		// After the shift these squares sit at x 1280 to 1920, y 6400 to 7040 and x 3840 to
    		// 4480, y 8960 to 9600, just above and just right of the square drawn next, opening
    		// gaps in the page frame beside it.
    		plusPart.moveTo(1920,6400);
    		plusPart.lineTo(1920,5760);
    		plusPart.lineTo(1280,5760);
    		plusPart.lineTo(1280,6400);
    		plusPart.closePath();
    		plusPart.moveTo(3840,8320);
    		plusPart.lineTo(3840,8960);
    		plusPart.lineTo(4480,8960);
    		plusPart.lineTo(4480,8320);
    		plusPart.closePath();
    		
    		// hole the same color as background
    		g.setPaint(PdfUtil.colorsMatch(g.getBackground(), Color.BLACK)? Color.white: g.getBackground());
    		g.fill(plusPart);
    		
    		// Square ring 2560 wide with a 1280 hole; the inner contour runs the other way, so it
    		// is cut out.
    		GeneralPath g2=new GeneralPath();
    		g2.moveTo(3840,6400);
    		g2.lineTo(3840,8960);
    		g2.lineTo(1280,8960);
    		g2.lineTo(1280,6400);
    		g2.closePath();
    		g2.moveTo(1920,7040);
    		g2.lineTo(1920,8320);
    		g2.lineTo(3200,8320);
    		g2.lineTo(3200,7040);
    		g2.closePath();
    		g.setPaint(enabled?fillColor:disabledColor);
    		g.fill(g2);
    				
			// Both pushes in this branch are popped after the arrow, first back to the shifted
			// transform, then to the one in force before RESIZE.
			stack.push(g.getTransform());
			// Combined with the 640 shift a point maps to (0.75x+960, 0.75y+2240): the arrow tip
			// (3840,6400) lands at (3840,7040), the square's top-right corner, and the tip
			// (7680,2560) at (6720,4160).
			g.transform(new AffineTransform(0.75f,0.0f,0.0f,0.75f,960,1600));
    		
			// diagonal resize arrows
			GeneralPath g3= new GeneralPath();
			// Double-headed diagonal arrow with rounded heads at (3840,6400) and (7680,2560),
			// joined by a shaft whose sides run from (4800,4480) to (5760,3520) and from
			// (5760,5440) to (6720,4480).
			g3.moveTo(5760,5440);
			g3.lineTo(6174, 5854);
			g3.curveTo(6267, 5947, 6294, 6080, 6243, 6202);
			g3.curveTo(6193, 6325, 6080, 6400, 5947, 6400);
			g3.lineTo(4160, 6400);
			g3.curveTo(3984, 6400, 3840, 6256, 3840, 6080);
			g3.lineTo(3840, 4293);
			g3.curveTo(3840, 4160, 3915, 4047, 4038, 3997);
			g3.curveTo(4160, 3946, 4293, 3973, 4386, 4066);
			g3.lineTo(4800, 4480);
			g3.lineTo(5760, 3520); 
			g3.lineTo(5346, 3106);
			g3.curveTo(5253, 3013, 5226, 2880, 5277, 2758); 
			g3.curveTo(5327, 2635, 5440, 2560, 5573, 2560);
			g3.lineTo(7360, 2560);
			g3.curveTo(7536, 2560, 7680, 2704, 7680, 2880);
			g3.lineTo(7680, 4667);
			g3.curveTo(7680, 4800, 7605, 4913, 7482, 4963); 
			g3.curveTo(7360, 5014, 7227, 4987, 7134, 4894);
			g3.lineTo(6720, 4480);
			g3.lineTo(5760, 5440);
			g3.closePath();
			
			g.setPaint(enabled?grayColor:disabledColor);
			g.fill(g3);
			
			// reset Transform
			g.setTransform(stack.pop());
			
			// reset Transform
			g.setTransform(stack.pop());
		}
		
		// reset Transform
		g.setTransform(stack.pop());
	}
}

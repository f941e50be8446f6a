/*
 * On window close, copies the first rectangle from img.editor.getRec() into img.rect or sets it to
 * null, prints it as a -rr line, disposes the viewer and clears img.editRects.
 */
package xjava.file;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class XzCropImgEditorWindowListener extends WindowAdapter{

	private final xzCropImg img;

	XzCropImgEditorWindowListener(xzCropImg img){
		this.img = img;
	}

    public void windowClosing (WindowEvent e){

		int [][] xiRec = img.editor.getRec();
		// Only entry 0 of each of the four arrays is read; an empty first array means there is no
		// rectangle.
		if(xiRec[0].length > 0){
			img.rect = new int[4];
			img.rect[0] = xiRec[0][0]; img.rect[1] = xiRec[1][0]; img.rect[2] = xiRec[2][0]; img.rect[3] = xiRec[3][0];
		}else{
			img.rect = null;
		}
		if(img.rect != null){
			System.out.println("new ROI: -rr "+img.rect[0]+"  "+img.rect[1]+"  "+img.rect[2]+"  "+img.rect[3]);
			System.out.println();
		}

		img.editor.getViewer().dispose();
		img.editRects = false;
    }
}

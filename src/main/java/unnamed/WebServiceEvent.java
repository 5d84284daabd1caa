package unnamed;

import com.lzy.imagepicker.bean.ImageFolder;

/**
 * Sent from the Wi-Fi transfer screen to its web service. With serviceControl set it starts or
 * stops the service; otherwise it hands over the current images and their recognize state
 * (0 idle, 1 recognizing, 2 done).
 */
public class WebServiceEvent {

    public boolean serviceControl;
    public boolean start;
    public ImageFolder imageFolder;
    public int recognizeStatus;

    public WebServiceEvent(boolean serviceControl, boolean start, ImageFolder imageFolder, int recognizeStatus) {
        this.serviceControl = serviceControl;
        this.start = start;
        this.imageFolder = imageFolder;
        this.recognizeStatus = recognizeStatus;
    }

    public boolean isServiceControl() {
        return serviceControl;
    }

    public boolean isStart() {
        return start;
    }

    public ImageFolder getImageFolder() {
        return imageFolder;
    }

    public int getRecognizeStatus() {
        return recognizeStatus;
    }
}

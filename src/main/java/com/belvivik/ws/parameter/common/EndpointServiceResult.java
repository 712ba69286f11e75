/*
 * Result shapes returned by the endpoint service, one nested subclass per operation, each carrying
 * public fields that form the response. Query also holds lookup maps of circles and certificates
 * keyed by id. Its merge method joins those maps onto each endpoint in its list, so list, circles
 * and certs should all be filled before merge is called.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.util.ListUtil;
import com.belvivik.util.Processor;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.data.EndpointInfo;
import com.belvivik.ws.data.UserCertificateInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class EndpointServiceResult extends ServiceResult {

    public static class Query extends EndpointServiceResult {
        public Long total;
        public List<EndpointInfo> list;
        public Map<String, CircleInfo> circles;
        public Map<String, UserCertificateInfo> certs;

        /**
         * For each non-null endpoint, looks up circles by the endpoint's circle id and certs by
         * the endpoint's own id, then sets what it finds. A missing key logs a warning and still
         * sets null: if circle id c9 is absent, setCircle(null) runs. A null map leaves that
         * attribute of every endpoint untouched.
         */
        public void merge() {
            ListUtil.process(list, new Processor<EndpointInfo>() {
                @Override
                public void process(EndpointInfo endpoint) {
                    if(endpoint != null) {
                        if(circles != null) {
                            CircleInfo circle = circles.get(endpoint.getCircleId());
                            if(circle == null) {
                                logger.warn("Circle not found: {}", endpoint.getCircleId());
                            }
                            endpoint.setCircle(circle);
                        }

                        if(certs != null) {
                            UserCertificateInfo cert = certs.get(endpoint.getId());
                            if(cert == null) {
                                logger.warn("Failed to find cert for ep {}", endpoint.getId());
                            }
                            endpoint.setCertificateInfo(cert);
                        }
                    }
                }
            });
        }
    }

    public static class Create extends EndpointServiceResult {
        public String id;
        public String epstatus;
    }

    public static class Update extends EndpointServiceResult {
    }

    public static class Delete extends EndpointServiceResult {
        public List<Integer> results;
    }
}
